/*
 * Holds the SDK sign-in settings: appid, loginkey, gid and an island flag.
 */
package com.cynorix.core.bean

data class KyzhConfig(val appid: String?, val loginkey: String?, val gid: String?, val isIsland: Boolean)
