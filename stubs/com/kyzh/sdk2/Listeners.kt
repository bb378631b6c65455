// Stand-in for the Kyzh SDK's listeners (com.kyzh.sdk2.listener).
package com.kyzh.sdk2.listener

interface InitListener {
    fun success()
    fun error()
}

interface AccountListener {
    fun success(msg: String?, loginUid: String?)
    fun error(msg: String?)
}

interface PayListener {
    fun success(msg: String?)
    fun error(msg: String?)
}
