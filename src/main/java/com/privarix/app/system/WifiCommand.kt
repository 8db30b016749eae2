/*
 * Builds the svc wifi shell command that enables or disables Wi-Fi.
 */
package com.privarix.app.system

internal object WifiCommand : (Boolean) -> String {
    override fun invoke(enable: Boolean) = "svc wifi ${if (enable) "enable" else "disable"}"
}
