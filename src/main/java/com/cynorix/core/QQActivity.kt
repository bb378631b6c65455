/*
 * Hosts a web game in a full-screen TBS WebView and connects it to KyzhLib for login and payment.
 * Each onResume reads kyzhconfig.json from assets, sets the screen orientation and, when an appid
 * is present, starts KyzhLib. On init success, init() starts a login unless a uid is already held.
 * The login callback builds the game URL and calls initUi. initUi configures the WebView, exposes
 * a createOrder bridge to page script and installs a client that records each started page in
 * pageUrl, which the bridge checks before paying. Back presses walk the WebView history first,
 * then need a second press within 1500 ms to finish.
 */
package com.cynorix.core

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cynorix.core.bean.KyzhConfig
import com.cynorix.core.bean.KyzhPay
import com.blankj.utilcode.util.ResourceUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.kyzh.sdk2.init.KyzhLib
import com.kyzh.sdk2.listener.AccountListener
import com.kyzh.sdk2.listener.InitListener
import com.kyzh.sdk2.listener.PayListener
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import java.util.LinkedHashMap

class QQActivity : AppCompatActivity() {
    private val TAG = this.javaClass.simpleName
    /**
     * Filled in onResume from kyzhconfig.json and read later for orientation, appid, loginkey and
     * gid.
     */
    private var config: KyzhConfig? = null
    /**
     * Set by the login callback; while it is non-blank, init skips starting another login.
     */
    private var uid: String? = null
    private var webview: WebView? = null
    @Volatile private var pageUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        // Lays content behind the status and navigation bars and requests dark status-bar icons.
        // Together with the cleared translucent flags and transparent bar colors, this makes the
        // page edge-to-edge.
        val option =
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        // Needed for the statusBarColor and navigationBarColor values below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        decorView.systemUiVisibility = option
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_qq)
        webview = findViewById(R.id.webview)

        val map: LinkedHashMap<String, Any> = LinkedHashMap()
        map["use_speedy_classloader"] = true
        map["use_dexloader_service"] = true
        QbSdk.initTbsSettings(map)
    }

    /**
     * Called from the login success callback with the tokenized game URL; each call reconfigures
     * the same WebView and registers the bridge again.
     */
    fun initUi(url: String) {
        Log.d(TAG, "initUi: $url")
        /**
         * 允许操作文件
         * */
        webview!!.settings.allowFileAccess = true
        webview!!.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webview!!.settings.setSupportZoom(true)
        webview!!.settings.builtInZoomControls = true
        webview!!.settings.useWideViewPort = true
        webview!!.settings.setSupportMultipleWindows(true)
        webview!!.settings.setAppCacheEnabled(true)
        webview!!.settings.domStorageEnabled = true
        webview!!.settings.javaScriptEnabled = true
        // Exposed to page script as window.android; the WebView calls createOrder on its own
        // background thread, not the UI thread.
        webview!!.addJavascriptInterface(object : Any() {
            @JavascriptInterface
            fun createOrder(jsonarg: String) {
                Log.d(TAG, "createOrder: $jsonarg")
                if (!pageUrl.startsWith("https://game.example/")) return
                try {
                    // jsonarg must map onto KyzhPay; a parse or pay failure is caught and logged,
                    // and the script gets nothing back.
                    val kyzhPay: KyzhPay = Gson().fromJson(jsonarg, KyzhPay::class.java)
                    KyzhLib.startPay(
                        this@QQActivity,
                        kyzhPay.orderid,
                        kyzhPay.serverid,
                        kyzhPay.money,
                        kyzhPay.charid,
                        kyzhPay.extinfo,
                        object : PayListener {
                            override fun success(msg: String?) {
                                Log.d(TAG, "createOrder success: $msg")
                            }

                            // Payment errors reach the user as a long toast, while success is only
                            // logged.
                            override fun error(msg: String?) {
                                Log.d(TAG, "createOrder error: $msg")
                                ToastUtils.showLong(msg)
                            }

                        })
                } catch (t: Throwable) {
                    Log.e(TAG, "createOrder", t)
                }
            }

        }, "android")

        /**
         * 启用定位
         * */
        webview!!.settings.setGeolocationEnabled(true)
        /**
         * 设置缓存大小
         * */
        webview!!.settings.setAppCacheMaxSize(Long.MAX_VALUE)
        // The cache, database and geolocation stores live in private app directories that getDir
        // creates when they are missing.
        webview!!.settings.setAppCachePath(getDir("appcache", Context.MODE_PRIVATE).path)
        webview!!.settings.setDatabasePath(getDir("databases", Context.MODE_PRIVATE).path)
        webview!!.settings.setGeolocationDatabasePath(getDir("geolocation", Context.MODE_PRIVATE).path)
        /**
         * 设置支持flash*/
        webview!!.settings.pluginState = WebSettings.PluginState.ON_DEMAND
        /**
         * 设置缓存策略，默认LOAD_DEFAULT
         * */
        webview!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Together with multiple-window support, this lets page script open windows without a user
        // gesture.
        webview!!.settings.javaScriptCanOpenWindowsAutomatically = true

        webview!!.loadUrl(url)


        CookieSyncManager.createInstance(this)
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        CookieSyncManager.getInstance().sync()
        // Cookies from other hosts are accepted for this WebView too, alongside the first-party
        // cookies enabled above.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true)


        webview!!.webViewClient = object : WebViewClient() {
            /**
             *如果覆盖WebViewClient的 shouldOverrideUrlLoading 方法后，待加载网页的所有url请求都会回调到此方法处的url参数中，
             * 这样我们就可以在下面对此url进行拦截并进行处理
             */
            override fun shouldOverrideUrlLoading(
                webView: WebView,
                webResourceRequest: WebResourceRequest
            ): Boolean {
                Log.d(TAG, "shouldOverrideUrlLoading")
                // Forwards to the string overload, so both callback forms follow one routing rule.
                return shouldOverrideUrlLoading(webView, webResourceRequest.url.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.d(TAG, "shouldOverrideUrlLoading: $url")
                // http and https links stay in the WebView and are reloaded with a fixed Referer
                // header. Returning true stops the default load, so only this loadUrl runs.
                if (url.startsWith("http")) {
                    val header = mutableMapOf<String, String>()
                    header["Referer"] = "http://portal.example/"
                    view.loadUrl(url, header)
                    return true
                }
                // Other schemes, such as "tel:123", are handed to another app; the boolean from
                // browse is ignored, so an unhandled scheme is only logged.
                browse(this@QQActivity, url)
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Every navigation, including redirects, updates this value, so the createOrder
                // check always compares against the latest started page.
                pageUrl = url
            }
        }
    }

    /**
     * Opens url with ACTION_VIEW and returns false only when no activity can handle it. force adds
     * NEW_TASK for callers that start it from a non-activity context.
     */
    fun browse(context: Context, url: String, force: Boolean = false): Boolean {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            if (force) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "browse", e)
            e.printStackTrace()
        }
        return false
    }

    override fun onDestroy() {
        if (webview != null) {
            webview!!.destroy()
        }
        super.onDestroy()
    }

    /**
     * Initialized when the activity is constructed, so a back press within 1500 ms of creation
     * finishes immediately.
     */
    private var backPressedTime = System.currentTimeMillis()
    override fun onBackPressed() {

        // At the first page there is no history left, and the double-press exit check takes over.
        if (webview != null && webview!!.canGoBack()) {
            webview!!.goBack()
        } else {
            exitByDoubleClick()
        }
    }

    private fun exitByDoubleClick() {
        val currentTimeMillis = System.currentTimeMillis()
        // Presses at 10000 and 11200 ms differ by 1200, so the activity finishes. A second press
        // at 11600 ms differs by 1600, so it only resets the time and shows the toast again.
        if (currentTimeMillis - backPressedTime < 1500) {
            finish()
        } else {
            backPressedTime = currentTimeMillis
            Toast.makeText(this, "再按一次退出游戏", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on every return to the activity, so config is re-read, orientation reapplied and
     * KyzhLib.init called again each time.
     */
    override fun onResume() {
        super.onResume()
        var config_txt = ResourceUtils.readAssets2String("kyzhconfig.json")
        if (!config_txt.isNullOrEmpty()) {
            config = Gson().fromJson(config_txt, KyzhConfig::class.java)
            Log.d("TAG", "onCreate: $config")
        }
        // isIsland true selects landscape; anything else selects portrait.
        if (config!!.isIsland) {
            ScreenUtils.setLandscape(this)
        } else {
            ScreenUtils.setPortrait(this)
        }
        /**
         * 初始化*/
        if (!config!!.appid.isNullOrEmpty()) {
            KyzhLib.init(
                this,
                config!!.appid,
                config!!.loginkey,
                "",
                true,
                true,
                object : InitListener {
                    override fun error() {
                        Log.e(TAG, "KyzhLib init error")
                    }

                    override fun success() {
                        Log.d(TAG, "KyzhLib init success")
                        init()
                    }
                }
            )
        }

    }

    fun init() {
        Log.d(TAG, "init: ")
        // Login runs only while uid is null or blank; once it is set, later calls from repeated
        // init successes do nothing.
        if (uid == null || uid!!.isBlank()) {
            KyzhLib.startLogin(
                object : AccountListener {
                    override fun error(msg: String?) {
                        Toast.makeText(this@QQActivity, msg, Toast.LENGTH_SHORT).show()
                    }

                    override fun success(msg: String?, loginUid: String?) {
                        uid = loginUid
                        // msg from the login callback becomes the token query parameter, while gid
                        // and appid come from config.
                        initUi("https://game.example/?ct=h5login&gid=${config!!.gid}&appid=${config!!.appid}&token=$msg")
                    }


                }
            )
        }

    }
}
