/*
 * Temporarily mutes audio streams for a session and puts them back afterwards. begin mutes only
 * the streams that are not already muted, records them in memory and in shared preferences, and
 * arms a cap timer. end arms a short tail timer instead of unmuting at once. restoreNow unmutes
 * the recorded streams, resets the ringer mode, cancels both timers and deletes the stored record.
 * All shared state is guarded by lock.
 */
package com.privarix.app.lightning

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import kotlinx.coroutines.delay

object LtMute {
    val STREAMS = intArrayOf(
        AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_SYSTEM,
        AudioManager.STREAM_NOTIFICATION
    )
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val lock = Any()
    /**
     * Holds only the streams this object muted itself, so streams the user had already muted stay
     * muted on restore.
     */
    private var muted: List<Int> = emptyList()
    /**
     * Ringer mode captured at begin; -1 means unknown and makes fixRinger do nothing.
     */
    private var ringer: Int = -1
    /**
     * Counts begin calls since the last end or restore; only the first of these does any muting.
     */
    private var depth = 0
    private val endRun = LightningCleanupRunnable(2)
    private val capRun = LightningCleanupRunnable(1)

    @JvmStatic
    fun runEndRestore() {
        // Does nothing until begin has stored the application context.
        val c = appCtx ?: return
        restoreNow(c, "end")
    }

    @JvmStatic
    fun runCapRestore() {
        val c = appCtx ?: return
        restoreNow(c, "cap")
    }
    const val CAP_MS = 30_000L
    const val TAIL_MS = 250L
    @Volatile
    private var appCtx: Context? = null
    @Volatile
    private var restoredAt = 0L
    @Volatile
    var lastMuteMs: Long = -1
        private set

    @Volatile
    var keepBeep = false

    val active get() = synchronized(lock) { muted.isNotEmpty() }

    /** Unmutes streams recorded as pending by an earlier session that never restored them. */
    fun recover(c: Context) {
        val pending = try {
            c.getSharedPreferences("fmd_mute", Context.MODE_PRIVATE).getString("lt_mute_pending", null)
        } catch (_: Exception) {
            null
        } ?: return
        val am = c.getSystemService(AudioManager::class.java) ?: return
        // A stored value like 3,1 yields streams 3 and 1; entries that are not integers are
        // dropped.
        val streams = pending.split(',').mapNotNull { it.trim().toIntOrNull() }
        for (s in streams) {
            try { am.adjustStreamVolume(s, AudioManager.ADJUST_UNMUTE, 0) } catch (_: Exception) {}
        }
        try { c.getSharedPreferences("fmd_mute", Context.MODE_PRIVATE).edit().remove("lt_mute_pending").apply() } catch (_: Exception) {}
    }

    fun begin(c0: Context, keepMusic: Boolean = false) {
        if (keepBeep) return
        val app = c0.applicationContext
        appCtx = app
        val am = app.getSystemService(AudioManager::class.java) ?: return
        synchronized(lock) {
            // Cancels a pending tail restore, so a begin inside the tail keeps the current mute
            // instead of having it undone TAIL_MS later.
            main.removeCallbacks(endRun)
            if (depth++ > 0) return
            // depth can be zero while streams are still muted, after end was called and its tail
            // was cancelled above; in that case the existing mute is reused.
            if (muted.isNotEmpty()) return
            val t0 = System.nanoTime()
            ringer = try { am.ringerMode } catch (_: Exception) { -1 }
            val now = mutableListOf<Int>()
            for (s in streamsFor(app)) {
                try {
                    if (am.isStreamMute(s)) continue
                    if (keepMusic && s == AudioManager.STREAM_MUSIC) continue
                    am.adjustStreamVolume(s, AudioManager.ADJUST_MUTE, 0)
                    // If muting the notification stream changed the ringer mode, that stream is
                    // unmuted again, the ringer is put back, and the stream is left out of the
                    // record.
                    if (s == AudioManager.STREAM_NOTIFICATION && ringer >= 0 && am.ringerMode != ringer) {
                        am.adjustStreamVolume(s, AudioManager.ADJUST_UNMUTE, 0)
                        fixRinger(am)
                    } else {
                        now.add(s)
                    }
                } catch (_: Exception) {}
            }
            muted = now
            try {
                app.getSharedPreferences("fmd_mute", Context.MODE_PRIVATE)
                    .edit().putString("lt_mute_pending", now.joinToString(",")).apply()
            } catch (_: Exception) {}
            // Integer division, so 3,400,000 ns gives 3 ms.
            lastMuteMs = (System.nanoTime() - t0) / 1_000_000
            main.removeCallbacks(capRun)
            // Arms capRun to run CAP_MS after the mute, whether or not end is ever called.
            main.postDelayed(capRun, CAP_MS)
        }
    }

    fun end() {
        synchronized(lock) {
            if (depth == 0) return
            // Resets the count rather than decrementing it, so a single end closes every nested
            // begin.
            depth = 0
        }
        main.removeCallbacks(endRun)
        main.postDelayed(endRun, TAIL_MS)
    }

    fun restoreNow(c0: Context, why: String = "") {
        val app = c0.applicationContext
        val am = app.getSystemService(AudioManager::class.java) ?: return
        // Takes and clears the list under the lock, then unmutes outside it, so a second call
        // finds nothing left to restore.
        val streams = synchronized(lock) {
            val s = muted
            muted = emptyList()
            depth = 0
            main.removeCallbacks(capRun)
            main.removeCallbacks(endRun)
            s
        }
        for (s in streams) {
            try { am.adjustStreamVolume(s, AudioManager.ADJUST_UNMUTE, 0) } catch (_: Exception) {}
        }
        fixRinger(am)
        if (streams.isNotEmpty()) {
            restoredAt = System.currentTimeMillis()
            LtUsage.add("mute", "streams $streams restored ($why)")
        }
        try { app.getSharedPreferences("fmd_mute", Context.MODE_PRIVATE).edit().remove("lt_mute_pending").apply() } catch (_: Exception) {}
    }

    private fun fixRinger(am: AudioManager) {
        if (ringer < 0) return
        try {
            if (am.ringerMode != ringer) am.ringerMode = ringer
        } catch (_: Exception) {}
    }

    /** Streams to mute for this session; voice-capable devices only get the music stream. */
    fun streamsFor(c: Context): IntArray {
        return if (try {
                // A missing TelephonyManager or a failed lookup counts as voice capable, which
                // limits muting to the music stream.
                c.getSystemService(TelephonyManager::class.java)?.isVoiceCapable ?: true
            } catch (_: Exception) {
                true
            }
        ) {
            intArrayOf(AudioManager.STREAM_MUSIC)
        } else {
            STREAMS
        }
    }

    suspend fun awaitRestored(timeoutMs: Long = 800L) {
        val start = System.currentTimeMillis()
        // Polls every 20 ms and returns once the streams are restored or timeoutMs has passed,
        // without saying which.
        while (active && System.currentTimeMillis() - start < timeoutMs) {
            delay(20)
        }
    }
}
