// Stand-in for the Kyzh sign-in and billing SDK, which is not served: init accepts a non-empty appid
// and loginkey, each login gives a new token and uid, and pay always answers unpaid.
package com.kyzh.sdk2.init

import android.app.Activity
import com.kyzh.sdk2.listener.AccountListener
import com.kyzh.sdk2.listener.InitListener
import com.kyzh.sdk2.listener.PayListener
import java.util.UUID

object KyzhLib {
    private var initialised = false

    fun init(a: Activity, appid: String?, loginkey: String?, s: String, b1: Boolean, b2: Boolean, l: InitListener) {
        initialised = !appid.isNullOrEmpty() && !loginkey.isNullOrEmpty()
        if (initialised) l.success() else l.error()
    }

    fun startLogin(l: AccountListener) =
        if (initialised) l.success(UUID.randomUUID().toString(), UUID.randomUUID().toString()) else l.error("not initialised")

    fun startPay(a: Activity, orderid: String?, serverid: String?, money: String?, charid: String?, extinfo: String?,
                 l: PayListener) = l.error("order $orderid of $charid on $serverid for $money ($extinfo) is not paid")
}
