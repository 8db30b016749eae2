package com.privarix.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import rikka.shizuku.Shizuku

/**
 * Where Fast Mode's KeyEvents come from, kept in the "key_source" preference file.
 *
 * The mode is cached and invalidated by the preference listener instead of parsing
 * SharedPreferences on each read.
 */
class KeySourcePrefs(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("key_source", Context.MODE_PRIVATE)

    /**
     * The listener writes the cache while fastMode may read it on other threads, so each write
     * must be visible at once.
     */
    @Volatile
    private var cache: KeySourceMode? = null

    /**
     * A null key means the file was cleared, so the cache has to be dropped.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key == KEY_MODE) cache = null
    }

    init {
        // The listener is held in a field so the weak registration stays alive; it is never
        // unregistered.
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * A missing or unrecognised stored name reads as AUTO.
     */
    var mode: KeySourceMode
        get() = prefs.getString(KEY_MODE, null)
            ?.let { stored -> KeySourceMode.entries.firstOrNull { it.name == stored } }
            ?: KeySourceMode.AUTO
        set(v) {
            // Setting the cache before apply() lets fastMode return the new value at once, before
            // the listener clears it.
            cache = v
            prefs.edit().putString(KEY_MODE, v.name).apply()
        }

    /** The cached mode (invalidated by [listener]). */
    val fastMode: KeySourceMode
        get() = cache ?: mode.also { cache = it }

    /** Shizuku permission as the key source sees it now. */
    val permState: PermState
        get() = when {
            !Shizuku.pingBinder() -> PermState.NOT_RUNNING
            !Shizuku.isPreV11() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED -> PermState.GRANTED
            else -> PermState.DENIED
        }

    enum class PermState { GRANTED, DENIED, NOT_RUNNING }

    companion object {
        private const val KEY_MODE = "mode"
    }
}
