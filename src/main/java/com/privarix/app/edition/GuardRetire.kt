package com.privarix.app.edition

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.bralavan.screenreader.service.ServiceUtils
import java.security.KeyStore

/**
 * Removes what the retired accessibility guard left behind: its prefs (also in
 * device-protected storage), keystore keys, alarm and notification channels.
 * Runs once; missing prefs, keys or channels are ignored.
 */
object GuardRetire {

    private const val DONE = "guard_retired_23"

    fun runOnce(context: Context) {
        val app = context.applicationContext
        val cleanup = app.getSharedPreferences("fmmix_retire", Context.MODE_PRIVATE)
        // Unlike GuardRemoval there is no in-memory flag, so every call reads this pref until DONE
        // is set.
        if (cleanup.getBoolean(DONE, false)) return

        // Guard prefs in device-protected storage.
        try {
            val de = app.createDeviceProtectedStorageContext()
            // Clearing and committing before deleting leaves the prefs empty even if the delete
            // fails.
            de.getSharedPreferences("fmd_a11y_guard", Context.MODE_PRIVATE).edit().clear().commit()
            de.deleteSharedPreferences("fmd_a11y_guard")
        } catch (_: Exception) {}

        for (p in listOf("fmd_a11y_guard", "fmd_adb_emergency")) {
            try {
                app.getSharedPreferences(p, Context.MODE_PRIVATE).edit().clear().commit()
                app.deleteSharedPreferences(p)
            } catch (_: Exception) {}
        }

        // The guard's keystore keys.
        try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            for (a in listOf("fmd_adb_emergency_rsa", "fmd_adb_wrap_aes")) {
                if (ks.containsAlias(a)) ks.deleteEntry(a)
            }
        } catch (_: Exception) {}

        // Cancel the guard's alarm (FLAG_NO_CREATE: only if its PendingIntent still exists).
        try {
            val am = app.getSystemService(AlarmManager::class.java)
            // Must match the original request code, action and component, or FLAG_NO_CREATE finds
            // nothing to cancel.
            val pi = PendingIntent.getBroadcast(
                app, 1014,
                Intent("com.privarix.app.A11Y_EXEMPT_TICK")
                    .setComponent(ComponentName(app.packageName, "com.privarix.app.a11yguard.GuardReceiver")),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            if (pi != null) { am?.cancel(pi); pi.cancel() }
        } catch (_: Exception) {}

        // Retired notification channels.
        try {
            val nm = app.getSystemService(NotificationManager::class.java)
            // Deleting a channel that does not exist is tolerated, so ids from every version can
            // be listed together.
            for (c in listOf("fmd_adb_pair1021", "fmd_adb_pair", "fmd_a11y_guard")) nm?.deleteNotificationChannel(c)
        } catch (_: Exception) {}

        // Set after all steps regardless of their outcome, so a failed step will not run again on
        // this install.
        ServiceUtils.putBooleanPref(cleanup, DONE, true)
    }
}
