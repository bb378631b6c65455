// Stand-in for the Tencent X5 browser engine, which is not served:
// each class hands on to android.webkit.
package com.tencent.smtt.sdk

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import com.tencent.smtt.export.external.interfaces.WebResourceRequest

object QbSdk {
    /**
     * initTbsSettings only records the map in this field, unlike the real QbSdk, which passes the
     * settings on to the X5 engine.
     */
    var tbsSettings: Map<String, Any>? = null

    fun initTbsSettings(settings: Map<String, Any>) {
        tbsSettings = settings
    }
}

class WebView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val view = android.webkit.WebView(context)
    val settings = WebSettings(view.settings)

    init {
        addView(view)
    }

    var webViewClient: WebViewClient? = null
        set(client) {
            field = client
            view.webViewClient = object : android.webkit.WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    v: android.webkit.WebView,
                    request: android.webkit.WebResourceRequest
                ) = client!!.shouldOverrideUrlLoading(this@WebView, object : WebResourceRequest {
                    override val url: Uri = request.url
                })

                override fun onPageStarted(v: android.webkit.WebView, url: String, icon: Bitmap?) =
                    client!!.onPageStarted(this@WebView, url, icon)
            }
        }

    fun addJavascriptInterface(obj: Any, name: String) = view.addJavascriptInterface(obj, name)
    fun loadUrl(url: String) = view.loadUrl(url)
    fun loadUrl(url: String, headers: Map<String, String>) = view.loadUrl(url, headers)
    fun canGoBack() = view.canGoBack()
    fun goBack() = view.goBack()
    fun destroy() = view.destroy()
}

open class WebViewClient {
    /**
     * This returns false without calling the URL-string overload, unlike
     * android.webkit.WebViewClient, whose default passes the request's URL to that overload.
     */
    open fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = false

    open fun shouldOverrideUrlLoading(view: WebView, url: String) = false

    open fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {}
}

class WebSettings(private val settings: android.webkit.WebSettings) {
    enum class LayoutAlgorithm { NARROW_COLUMNS }
    enum class PluginState { ON_DEMAND }

    var allowFileAccess by settings::allowFileAccess
    var builtInZoomControls by settings::builtInZoomControls
    var useWideViewPort by settings::useWideViewPort
    var domStorageEnabled by settings::domStorageEnabled
    var javaScriptEnabled by settings::javaScriptEnabled
    var cacheMode by settings::cacheMode
    var javaScriptCanOpenWindowsAutomatically by settings::javaScriptCanOpenWindowsAutomatically

    // API 35 has no app cache, which is ignored; layout and plugin states are kept here.
    var layoutAlgorithm = LayoutAlgorithm.NARROW_COLUMNS
    var pluginState = PluginState.ON_DEMAND
    fun setAppCacheEnabled(enabled: Boolean) {}
    fun setAppCacheMaxSize(size: Long) {}
    fun setAppCachePath(path: String) {}
    fun setSupportZoom(support: Boolean) = settings.setSupportZoom(support)
    fun setSupportMultipleWindows(support: Boolean) = settings.setSupportMultipleWindows(support)
    fun setGeolocationEnabled(enabled: Boolean) = settings.setGeolocationEnabled(enabled)
    fun setDatabasePath(path: String) = settings.setDatabasePath(path)
    fun setGeolocationDatabasePath(path: String) = settings.setGeolocationDatabasePath(path)

    companion object {
        const val LOAD_NO_CACHE = android.webkit.WebSettings.LOAD_NO_CACHE
    }
}

object CookieManager {
    fun getInstance() = this
    fun setAcceptCookie(accept: Boolean) = android.webkit.CookieManager.getInstance().setAcceptCookie(accept)
    fun setAcceptThirdPartyCookies(webView: WebView?, accept: Boolean) =
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView!!.view, accept)
}

object CookieSyncManager {
    fun createInstance(context: Context) = android.webkit.CookieSyncManager.createInstance(context)
    fun getInstance() = android.webkit.CookieSyncManager.getInstance()
}
