/*
 * Robolectric tests that launch the app's launcher activity as QQActivity and check its setup, SDK
 * login, pay bridge, link handling, error logging, back presses and teardown, with the Kyzh SDK
 * and X5 engine stubs in place. Each test launches its own activity through launch(). The web
 * helper reaches the wrapped android.webkit.WebView, because Robolectric's shadows only work on
 * that view. createOrder fakes a page start, calls the page bridge, then drains the main looper so
 * that toasts posted by the bridge can be checked.
 */
package com.cynorix.core

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class QQActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Resolves the class named in the launcher intent and casts it to QQActivity; setup() drives
     * create, start and resume, so each test begins with a shown, logged-in screen.
     */
    private fun launch() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.let {
        Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<QQActivity>, it).setup()
    }

    /**
     * The X5 WebView here is a FrameLayout around an android.webkit.WebView; the double bang fails
     * the test at once if the layout lacks R.id.webview.
     */
    private val Activity.web get() = findViewById<WebView>(R.id.webview)!!.view

    /**
     * The proxy returns the parsed Uri for every method, so only the request's URL may be read
     * from it.
     */
    private fun request(url: String) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, _, _ -> Uri.parse(url) } as WebResourceRequest

    private fun createOrder(activity: Activity, json: String, page: String = "https://game.example/") {
        // The page URL reported here is the one the bridge sees; the default matches the game host
        // that login loads.
        shadowOf(activity.web).webViewClient.onPageStarted(activity.web, page, null)
        val bridge = shadowOf(activity.web).getJavascriptInterface("android")
        // The bridge object's class is not known to the test, so its createOrder(String) method is
        // found and called by reflection.
        bridge.javaClass.getMethod("createOrder", String::class.java).invoke(bridge, json)
        // Runs whatever the bridge posted to the main thread, such as the toast that the next
        // assertion reads.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun start() {
        val activity = launch().get()
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        // Expects the activity to have passed exactly these two engine settings, which the QbSdk
        // stub records.
        assertEquals(mapOf("use_speedy_classloader" to true, "use_dexloader_service" to true), QbSdk.tbsSettings)
    }

    @Test
    fun configTurnsTheScreenToLandscape() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launch().get().requestedOrientation)
    }

    @Test
    fun loginLoadsTheGamePageWithItsToken() {
        val web = launch().get().web
        val url = shadowOf(web).lastLoadedUrl
        // The token must be 36 hex digits and dashes, the shape of the UUID string that the stub
        // login returns; gid 7 and appid 1001 must reach the URL from the app's config.
        assertTrue(url, url.matches(Regex("https://game\\.example/\\?ct=h5login&gid=7&appid=1001&token=[0-9a-f-]{36}")))
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled && web.settings.allowFileAccess)
        assertEquals(WebSettings.LOAD_NO_CACHE, web.settings.cacheMode)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun resumingAgainKeepsTheLoggedInPlayer() {
        val controller = launch()
        val url = shadowOf(controller.get().web).lastLoadedUrl
        // A pause and resume must not log in again or reload, so the last loaded URL stays the
        // same.
        controller.pause().resume()
        assertEquals(url, shadowOf(controller.get().web).lastLoadedUrl)
    }

    @Test
    fun payShowsTheUnpaidAnswer() {
        val activity = launch().get()
        // An empty order sent from a page on another host must show no toast at all.
        createOrder(activity, "{}", "http://other.example/")
        assertNull(ShadowToast.getLatestToast())
        createOrder(activity, """{"orderid":"A1","serverid":"s1","money":6,"charid":"c1","extinfo":"x"}""")
        // The JSON number 6 must reach the SDK as the text "6"; the toast shows the stub's pay
        // error text word for word.
        assertTrue(ShadowToast.showedCustomToast("order A1 of c1 on s1 for 6 (x) is not paid", android.R.id.message))
    }

    @Test
    fun linksLoadInPlaceOrGoToTheSystem() {
        val activity = launch().get()
        val web = shadowOf(activity.web)
        // A link on the game host must be handled in place: the method returns true and the same
        // view loads it with the portal Referer.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(activity.web, request("https://game.example/b")))
        assertEquals("https://game.example/b", web.lastLoadedUrl)
        assertEquals(mapOf("Referer" to "http://portal.example/"), web.lastAdditionalHttpHeaders)
        // A link with a non-web scheme must go to the system as an ACTION_VIEW intent that carries
        // the same Uri.
        web.webViewClient.shouldOverrideUrlLoading(activity.web, request("weixin://pay"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("weixin://pay"), intent.data)
    }

    @Test
    fun errorsAreOnlyLogged() {
        val activity = launch().get()
        createOrder(activity, "{not json")
        assertNull(ShadowToast.getLatestToast())
        // With activity checking on, starting an intent that no activity resolves throws, so
        // browse has to catch the error and return false.
        shadowOf(app).checkActivities(true)
        assertFalse(activity.browse(activity, "alipays://pay"))
        // Bad JSON and the failed browse must each log exactly one error under the QQActivity tag,
        // with the method name as the message, in that order.
        val errors = ShadowLog.getLogsForTag("QQActivity").filter { it.type == Log.ERROR }.map { it.msg }
        assertEquals(listOf("createOrder", "browse"), errors)
    }

    @Test
    fun backGoesBackInThePageThenExitsOnTheSecondPress() {
        val activity = launch().get()
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        shadowOf(activity.web).setCanGoBack(false)
        Thread.sleep(1600) // back presses are timed from the start
        // With no page history, the first press only shows the exit prompt and leaves the activity
        // running.
        activity.onBackPressed()
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // A second press right after the prompt finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeDestroysTheWebView() {
        val controller = launch()
        val web = controller.get().web
        controller.destroy()
        // Destroying the activity must also destroy the inner WebView.
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
