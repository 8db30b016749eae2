/*
 * Turns geofence rules into LocationManager proximity alerts that target `GeofenceReceiver`.
 * `schedule` receives the full current rule list. It uses private prefs to recall which ids have
 * alerts, removes those no longer wanted, then re-adds an alert for each rule that has
 * coordinates. `pi` builds the same intent for adding and for lookup, so removal finds the
 * registered alert.
 */
package com.privarix.app.geo

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.privarix.app.data.model.TriggerConfig

/**
 * Geofence triggers as Android proximity alerts.
 */
object Geofences {
    private const val TAG = "Geofences"
    private const val PREFS = "fmd_geo"
    const val ACTION = "com.privarix.app.GEOFENCE"

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    private fun pi(context: Context, ruleId: Long, create: Boolean): PendingIntent? {
        val intent = Intent(context, GeofenceReceiver::class.java)
            .setAction(ACTION)
            .putExtra("rule_id", ruleId)
        // FLAG_NO_CREATE makes lookup return null when no alert was registered. FLAG_MUTABLE on
        // API 31+ lets the system add the "entering" extra.
        val flags = (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        // Request code from the rule id's low bits; the rule id itself travels in the intent extra.
        val requestCode = (ruleId and 0x3FFF_FFFFL).toInt() or 0x4000_0000
        return PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }

    /**
     * Drops alerts for rule ids no longer in [rules] and (re)adds the rest when location
     * permission is granted.
     */
    fun schedule(context: Context, rules: List<Pair<Long, TriggerConfig>>) {
        val lm = context.getSystemService(LocationManager::class.java) ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Rules without both lat and lon are left out of `want`, so any earlier alert for them is
        // removed.
        val want = rules.filter { it.second.lat != null && it.second.lon != null }
            .associateBy { it.first }
        for (id in prefs.all.keys.mapNotNull { it.toLongOrNull() }.filterNot { it in want }) {
            pi(context, id, false)?.let { intent ->
                try { lm.removeProximityAlert(intent) } catch (_: Exception) {}
                intent.cancel()
            }
            // The prefs entry is removed even when no PendingIntent was found.
            prefs.edit().remove(id.toString()).apply()
        }
        // Without permission, removals still happen but nothing is added.
        if (!hasPermission(context)) return
        for ((id, rule) in want) {
            val cfg = rule.second
            val intent = pi(context, id, true) ?: continue
            try {
                // The radius defaults to 200 m and is clamped to 50..50000, so 10 becomes 50. An
                // expiration of -1 means the alert never expires.
                lm.addProximityAlert(cfg.lat!!, cfg.lon!!, (cfg.radiusM ?: 200).coerceIn(50, 50_000).toFloat(), -1L, intent)
                prefs.edit().putBoolean(id.toString(), true).apply()
            } catch (e: Exception) {
                // On failure the id is not recorded again.
                Log.w(TAG, "proximity $id: ${e.message}")
            }
        }
    }
}
