package com.privarix.app.edition

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.bralavan.screenreader.service.ServiceUtils
import java.security.KeyStore

/**
 * One-shot cleanup for the leftovers of the removed accessibility guard feature:
 *   1. its prefs, in normal and device-protected storage,
 *   2. its recurring alarm aimed at com.privarix.app.a11yguard.GuardReceiver,
 *   3. its AndroidKeyStore keys,
 *   4. its notification channels.
 * Gated by DONE so it runs once per install.
 */
internal object GuardRemoval {

    const val GUARD_PREFS = "fmd_a11y_guard"
    private const val DONE = "guardian_removed_1045"

    fun runOnce(context: Context) {
        // The in-memory flag skips even the prefs read on later calls in the same process; DONE
        // covers later processes.
        if (checked) return
        checked = true
        val app = context.applicationContext
        val cleanup = app.getSharedPreferences("fmd_cleanup", Context.MODE_PRIVATE)
        if (cleanup.getBoolean(DONE, false)) return
        // 1. Prefs in normal storage and, where available, device-protected storage.
        val dps = try { app.createDeviceProtectedStorageContext() } catch (_: Exception) { app }
        for (ctx in listOf(app, dps)) for (p in listOf(GUARD_PREFS, "fmd_adb_emergency")) try { ctx.deleteSharedPreferences(p) } catch (_: Exception) {}

        // 2. Cancel the orphaned alarm. FLAG_NO_CREATE only returns an existing
        //    PendingIntent, so nothing is created if it is gone.
        try {
            val am = app.getSystemService(AlarmManager::class.java)
            // The request code, action and component must match the original registration exactly,
            // or no existing PendingIntent is found.
            val pi = PendingIntent.getBroadcast(
                app, 1014, Intent("com.privarix.app.A11Y_EXEMPT_TICK").setClassName(app, "com.privarix.app.a11yguard.GuardReceiver"),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            // Both the alarm and the PendingIntent itself are cancelled, so a later FLAG_NO_CREATE
            // lookup returns null.
            if (pi != null) { am?.cancel(pi); pi.cancel() }
        } catch (_: Exception) {}

        // 3. AndroidKeyStore: delete the guard's keys; leave any other alias untouched.
        try {
            // load(null) is required before the AndroidKeyStore can be queried.
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            for (a in listOf("fmd_adb_emergency_rsa", "fmd_adb_wrap_aes")) if (ks.containsAlias(a)) ks.deleteEntry(a)
        } catch (_: Exception) {}

        // 4. The guard's notification channels.
        try {
            val nm = app.getSystemService(NotificationManager::class.java)
            for (ch in listOf("fmd_adb_pair1021", "fmd_adb_pair")) nm?.deleteNotificationChannel(ch)
        } catch (_: Exception) {}

        // The marker is written even if steps failed, since every step swallows its own
        // exceptions, so failed steps are never retried.
        ServiceUtils.putBooleanPref(cleanup, DONE, true)
    }
    @Volatile
    private var checked = false
}
