// Stand-in for AndroidX Core's NotificationManagerCompat, which utilcodex's ToastUtils calls:
// hands on to android.app.NotificationManager.
package androidx.core.app

import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat(private val context: Context) {
    fun areNotificationsEnabled() =
        context.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()

    companion object {
        @JvmStatic
        fun from(context: Context) = NotificationManagerCompat(context)
    }
}
