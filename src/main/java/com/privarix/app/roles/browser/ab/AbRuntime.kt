/*
 * Keeps one blocking engine for the whole process. The engine is built on a background thread from
 * the update job's data file when that file exists and parses, and from the bundled asset
 * otherwise. The loading flag and the null engine check together allow at most one build in
 * flight, and reload clears the engine to force a new build. The blocked-request total and the
 * last update time are stored in shared preferences.
 */
package com.privarix.app.roles.browser.ab

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Process-wide holder for the blocking engine. */
object AbRuntime {

    /** Bundled fallback; an updated copy at the same path under filesDir takes precedence. */
    const val ASSET = "adblock/fmd-ab.bin"
    private const val PREFS_NAME = "fmd_ab61"
    private const val TAG = "FmdAdblock"
    @Volatile var engine: AbEngine? = null
        private set
    @Volatile var source = ""
        private set
    @Volatile var loadMs = -1L
        private set
    /**
     * loadAsync sets this before starting the thread, and loadEngine clears it in its finally
     * block, so a failed load can be retried later.
     */
    private val loading = AtomicBoolean(false)
    val pageBlocked = AtomicInteger(0)


    private fun loadEngine(context: Context) {
        val t = System.nanoTime()
        try {
            // A corrupt or unreadable update file gives null here, so the load falls through to
            // the bundled asset instead of failing.
            val data = (updatedFile(context).takeIf { it.exists() }?.let {
                try {
                    FileInputStream(it).use { stream -> AbData.read(stream) }.also { source = "update" }
                } catch (e: Exception) {
                    Log.w(TAG, "update file bad", e)
                    null
                }
            }) ?: context.assets.open(ASSET).use {
                AbData.read(it)
            }.also { source = "bundled" }
            engine = AbEngine(data)
            // Converts elapsed nanoseconds to milliseconds; for example, 250,000,000 ns gives 250.
            loadMs = (System.nanoTime() - t) / 1_000_000
            Log.i(TAG, "engine ready in ${loadMs} ms ($source): ${data.stats.take(300)}")
        } catch (e: Throwable) {
            // On any failure, including a missing asset, the engine is left unset and the loading
            // flag is still cleared.
            Log.e(TAG, "load failed", e)
        } finally {
            loading.set(false)
        }
    }

    /** Off the UI thread. Idempotent. */
    fun loadAsync(context: Context) {
        // If a build is already running, the compare-and-set fails and this call does nothing, so
        // a reload during a load does not start a second build.
        if (engine != null || !loading.compareAndSet(false, true)) return
        // Using the application context keeps the loader thread from holding an Activity.
        val app = context.applicationContext
        Thread({ loadEngine(app) }, "fmd-adblock-load").apply {
            priority = 4
            start()
        }
    }

    /** Re-read the (possibly updated) blocking data. */
    fun reload(context: Context) {
        // Clearing the engine first is what lets the guard in loadAsync pass.
        engine = null
        loadAsync(context)
    }

    fun addTotal(context: Context, n: Int) {
        if (n <= 0) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putLong("total", total(context) + n).apply()
    }

    fun setLastUpdate(context: Context, ms: Long) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putLong("updated", ms).apply()
    }

    fun total(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("total", 0L)

    fun updatedFile(context: Context) = File(context.filesDir, ASSET)
}
