package com.privarix.app.data.repository

import android.content.Context
import android.content.SharedPreferences

/**
 * Volume-button gesture timing and behaviour, backed by SharedPreferences.
 * Stored timings are clamped to their ranges on both read and write.
 */
internal class VolumeTimingPrefs(context: Context) {

    /**
     * Using the application context keeps this object from holding on to an Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("volume_timing", Context.MODE_PRIVATE)

    /**
     * Clamping on read as well keeps out-of-range values written under the same key by any other
     * writer; for example, a stored 5000 reads as 2000.
     */
    fun getLongPressMs(): Long = prefs.getLong(KEY_LONG, DEFAULT_LONG_MS).coerceIn(LONG_RANGE)
    fun getMinGapMs(): Long = prefs.getLong(KEY_MIN_GAP, DEFAULT_MIN_GAP_MS).coerceIn(MIN_GAP_RANGE)
    fun getMaxGapMs(): Long = prefs.getLong(KEY_MAX_GAP, DEFAULT_MAX_GAP_MS).coerceIn(MAX_GAP_RANGE)
    fun getQuietMs(): Long = prefs.getLong(KEY_QUIET, DEFAULT_QUIET_MS).coerceIn(QUIET_RANGE)

    /**
     * A value below the range is raised to its lower bound, so 0 is stored as 300.
     */
    fun setLongPressMs(v: Long) = prefs.edit().putLong(KEY_LONG, v.coerceIn(LONG_RANGE)).apply()
    fun setMinGapMs(v: Long) = prefs.edit().putLong(KEY_MIN_GAP, v.coerceIn(MIN_GAP_RANGE)).apply()
    fun setMaxGapMs(v: Long) = prefs.edit().putLong(KEY_MAX_GAP, v.coerceIn(MAX_GAP_RANGE)).apply()
    fun setQuietMs(v: Long) = prefs.edit().putLong(KEY_QUIET, v.coerceIn(QUIET_RANGE)).apply()

    /** "early_fire" flag; defaults to true. */
    fun getEarlyFire(): Boolean = prefs.getBoolean(KEY_EARLY, true)
    fun setEarlyFire(v: Boolean) = prefs.edit().putBoolean(KEY_EARLY, v).apply()

    /** Preset speed: "fast" (default), "very_fast", or "custom" (uses every stored timing). */
    fun getGestureSpeed(): String = prefs.getString(KEY_SPEED, SPEED_FAST) ?: SPEED_FAST
    /**
     * Any string is stored as given; volumeTiming treats anything other than the two presets as
     * custom.
     */
    fun setGestureSpeed(v: String) = prefs.edit().putString(KEY_SPEED, v).apply()

    /**
     * Timings for the key-window controller:
     * [longMs, minGapMs, maxGapMs, quietMs].
     *  - "fast"/"very_fast" presets cap the min-gap value and use fixed values for the last two.
     *  - "custom" uses every stored value verbatim.
     */
    fun volumeTiming(): LongArray = when (getGestureSpeed()) {
        SPEED_FAST -> {
            // With a stored min gap of 500 this yields min gap 300; the stored max-gap and quiet
            // values are ignored while a preset is active.
            longArrayOf(getLongPressMs(), getMinGapMs().coerceAtMost(300), 450, 320)
        }
        SPEED_VERY_FAST -> {
            // Tighter than "fast": a stored min gap of 500 becomes 250, and max gap and quiet are
            // fixed at 350 and 260.
            longArrayOf(getLongPressMs(), getMinGapMs().coerceAtMost(250), 350, 260)
        }
        else -> longArrayOf(getLongPressMs(), getMinGapMs(), getMaxGapMs(), getQuietMs())
    }

    /**
     * The preferences keep only a weak reference to the listener, so the caller must hold a strong
     * reference or callbacks can stop.
     */
    fun register(l: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.registerOnSharedPreferenceChangeListener(l)

    companion object {
        const val DEFAULT_LONG_MS = 600L
        const val DEFAULT_MIN_GAP_MS = 500L
        const val DEFAULT_MAX_GAP_MS = 1200L
        const val DEFAULT_QUIET_MS = 700L
        private const val KEY_LONG = "long_press_ms"
        private const val KEY_MIN_GAP = "seq_min_gap_ms"
        private const val KEY_MAX_GAP = "seq_max_gap_ms"
        private const val KEY_QUIET = "multi_quiet_ms"
        private const val KEY_EARLY = "early_fire"
        private const val KEY_SPEED = "gesture_speed"
        const val SPEED_FAST = "fast"
        const val SPEED_CUSTOM = "custom"
        const val SPEED_VERY_FAST = "very_fast"
        // The ranges overlap: min gap can reach 1500 while max gap can go as low as 300, so custom
        // settings may give a min gap above the max gap.
        val LONG_RANGE = 300L..2000L
        val MIN_GAP_RANGE = 50L..1500L
        val MAX_GAP_RANGE = 300L..3000L
        val QUIET_RANGE = 300L..1500L
    }
}
