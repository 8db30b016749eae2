/*
 * Static helpers called from screens; the enabled check reads the secure settings list, and the
 * volume status is passed through unchanged from KeyInputHub.
 */
package com.privarix.app.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.privarix.app.input.KeyInputHub
import com.privarix.app.service.GestureAccessibilityService

/** The app's accessibility service: is it on, open its settings, last volume-key status. */
object AccessibilityUtils {

    fun isServiceEnabled(context: Context): Boolean {
        val me = ComponentName(context, GestureAccessibilityService::class.java)
        val on = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: return false
        // The setting is a colon-separated list of flattened component names; unflattening each
        // entry before comparing also matches the short "pkg/.Class" form.
        return on.split(':').any { ComponentName.unflattenFromString(it) == me }
    }

    fun openAccessibilitySettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun volumeStatusAr(context: Context): String = KeyInputHub.volumeStatusAr(context)
}
