/*
 * Reports whether location is enabled via LocationManager, which is asked only from Android 9. On
 * older releases, or without the service, it returns null for unknown.
 */
package com.privarix.app.system

import android.content.Context
import android.location.LocationManager
import android.os.Build

internal class LocationEnabledQuery(private val context: Context) : () -> Boolean? {
    override fun invoke(): Boolean? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.getSystemService(LocationManager::class.java)?.isLocationEnabled
        } else {
            null
        }
    }
}
