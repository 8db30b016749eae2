/*
 * Builds the shell command that switches location on or off, using cmd location on Android 12 and
 * later.
 */
package com.privarix.app.system

import android.os.Build

internal object LocationCommand : (Boolean) -> String {
    override fun invoke(enable: Boolean): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            "cmd location set-location-enabled $enable"
        } else {
            // Older releases write location_mode directly, with 3 for on and 0 for off.
            val mode = if (enable) 3 else 0
            "settings put secure location_mode $mode"
        }
    }
}
