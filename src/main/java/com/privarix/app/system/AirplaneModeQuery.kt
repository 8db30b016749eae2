/*
 * Reports whether airplane mode is on by reading the global setting, where a missing value counts
 * as 0, meaning off.
 */
package com.privarix.app.system

import android.content.Context
import android.provider.Settings

internal class AirplaneModeQuery(private val context: Context) : () -> Boolean? {
    override fun invoke(): Boolean? {
        return Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
    }
}
