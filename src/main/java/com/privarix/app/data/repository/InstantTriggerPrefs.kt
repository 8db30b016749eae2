/*
 * Persists the instant-trigger master toggle, dwell and cooldown in a private preference file.
 * Both timing values are clamped on read and on write, so even a stored out-of-range value reads
 * back inside its range. Change notifications reach callers through register.
 */
package com.privarix.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.bralavan.screenreader.service.ServiceUtils

/**
 * Instant-trigger tunables, kept in the "instant_triggers" preference file.
 */
class InstantTriggerPrefs(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("instant_triggers", Context.MODE_PRIVATE)

    /** Master toggle. */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(v) = ServiceUtils.putBooleanPref(prefs, KEY_ENABLED, v)

    /** Dwell before a gesture commits, clamped to [DWELL_RANGE]. */
    var dwellMs: Long
        get() = prefs.getLong(KEY_DWELL, DEFAULT_DWELL_MS).coerceIn(DWELL_RANGE)
        set(v) = prefs.edit().putLong(KEY_DWELL, v.coerceIn(DWELL_RANGE)).apply()

    /** Cooldown between triggers, clamped to [COOLDOWN_RANGE]. */
    var cooldownMs: Long
        get() = prefs.getLong(KEY_COOLDOWN, DEFAULT_COOLDOWN_MS).coerceIn(COOLDOWN_RANGE)
        set(v) = prefs.edit().putLong(KEY_COOLDOWN, v.coerceIn(COOLDOWN_RANGE)).apply()

    /**
     * SharedPreferences holds registered listeners weakly, so the caller must keep its own
     * reference or callbacks may stop.
     */
    fun register(l: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.registerOnSharedPreferenceChangeListener(l)

    companion object {
        // Public, unlike the other keys, so a listener can match the changed key against it.
        const val KEY_ENABLED = "enabled"
        private const val KEY_DWELL = "dwell_ms"
        private const val KEY_COOLDOWN = "cooldown_ms"

        const val DEFAULT_DWELL_MS = 400L
        const val DEFAULT_COOLDOWN_MS = 1500L

        // Example: a stored dwell of 100 reads as 150, and a cooldown of 9000 reads as 5000.
        val DWELL_RANGE = 150L..2000L
        val COOLDOWN_RANGE = 500L..5000L
    }
}
