/*
 * Builds the shell command that turns airplane mode on or off through connectivity.
 */
package com.privarix.app.system

internal object AirplaneCommand : (Boolean) -> String {
    override fun invoke(enable: Boolean): String {
        val mode = if (enable) "enable" else "disable"
        return "cmd connectivity airplane-mode $mode"
    }
}
