/*
 * Carries one order's fields as the SDK's pay call takes them.
 */
package com.cynorix.core.bean

data class KyzhPay(
    val orderid: String?,
    val serverid: String?,
    val money: String?,
    val charid: String?,
    val extinfo: String?
)
