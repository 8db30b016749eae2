/*
 * Reports whether Wi-Fi is enabled through a WifiManager fetched from the application context
 * rather than the given one.
 */
package com.privarix.app.system

import android.content.Context
import android.net.wifi.WifiManager

internal class WifiEnabledQuery(private val context: Context) : () -> Boolean? {
    override fun invoke(): Boolean? {
        val wm = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wm.isWifiEnabled
    }
}
