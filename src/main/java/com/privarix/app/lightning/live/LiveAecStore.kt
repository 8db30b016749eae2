package com.privarix.app.lightning.live

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-device AEC tuning, kept in SharedPreferences under keys derived from a device key.
 */

object LiveAecStore {
    private fun prefs(appContext: Context): SharedPreferences =
        appContext.getSharedPreferences("live_aec", Context.MODE_PRIVATE)

    /** Saved tuning for a device: the measured playback reference delay, the speaker-path level (dB) and the
     *  effects-path level (dB). */
    data class Saved(val delayMs: Int, val pathDb: Double?, val fxPathDb: Double?)

    /**
     * Any read failure, including a key stored with another type, yields null rather than an
     * exception.
     */
    fun load(c: Context, key: String): Saved? = try {
        val p = prefs(c)
        // A delay of -1 marks "not stored"; Saved may then carry -1 when only a level is present.
        val d = p.getInt("${key}_delay", -1)
        val path = if (p.contains("${key}_path")) p.getFloat("${key}_path", 0f).toDouble() else null
        val fx = if (p.contains("${key}_fx")) p.getFloat("${key}_fx", 0f).toDouble() else null
        // Null only when none of the three values exists for this key.
        if (d >= 0 || path != null || fx != null) Saved(d, path, fx) else null
    } catch (e: Exception) {
        null
    }

    fun save(c: Context, key: String, delayMs: Int?, pathDb: Double?, fxPathDb: Double?) {
        try {
            val ed = prefs(c).edit()
            // Null or negative values leave the stored entry untouched rather than clearing it, so
            // partial updates keep earlier measurements.
            if (delayMs != null && delayMs >= 0) ed.putInt("${key}_delay", delayMs)
            // Levels are stored as Float, so reloaded values may differ slightly from the Double
            // passed in.
            if (pathDb != null) ed.putFloat("${key}_path", pathDb.toFloat())
            if (fxPathDb != null) ed.putFloat("${key}_fx", fxPathDb.toFloat())
            ed.apply()
        } catch (e: Exception) {
        }
    }
}
