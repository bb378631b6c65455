// Stand-in for the Tencent X5 browser engine's WebResourceRequest: the URL of a request.
package com.tencent.smtt.export.external.interfaces

import android.net.Uri

interface WebResourceRequest {
    val url: Uri
}
