package com.privarix.app.input

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import com.privarix.app.R
import com.privarix.app.core.CoreCodes
import com.privarix.app.core.FmdCore
import com.privarix.app.core.KeyDetector
import com.privarix.app.core.KeySink
import com.privarix.app.core.LongRing
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.VolumeSequence
import com.privarix.app.data.repository.VolumeTimingPrefs
import com.privarix.app.edition.Edition
import com.privarix.app.util.L10n
import com.privarix.app.util.RuleDispatcher
import com.privarix.app.util.txt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Routes volume key events from the accessibility service and Shizuku into
 * the key detector, fires matched rules and keeps the latest volume status
 * for display.
 */
object KeyInputHub {
    private const val TAG = "KeyInputHub"
    private val main = Handler(Looper.getMainLooper())

    private lateinit var app: Context
    private lateinit var timing: VolumeTimingPrefs
    private lateinit var detector: KeyDetector
    // held-key mirror for the accessibility path
    private var mUp = false
    private var mDown = false
    private var mChord = false
    private var mSeenShizuku = 0

    /** Counts Shizuku key events; a change seen on the accessibility path
     *  resets the mirror. */
    private val shizukuEvents = AtomicInteger(0)

    // ── status ring + main-thread drain ─────────────────────────────────────
    // The detector thread pushes fixed-size status records (13 longs) into the
    // ring; the main thread is posted once while a drain is pending.
    private val statusRing = LongRing(64, 13)
    private val drainPosted = AtomicBoolean(false)
    private val drainRec = LongArray(13)
    private val drain = Runnable {
        // Clear before draining: a push racing the drain re-posts instead of
        // being stranded.
        drainPosted.set(false)
        while (statusRing.pop(drainRec)) onStatus(drainRec)
    }

    /** Detector output: a record with a gesture code in [6] fires the rule;
     *  every record is also queued for the status drain. */
    private val sink = KeySink { rec ->
        val fired = rec[6]
        // A negative code in [6] means nothing fired; the record is still queued for status below.
        if (fired >= 0) {
            RuleDispatcher.firedAt = SystemClock.uptimeMillis()
            // Logged gaps: [3] to [4] is detector time, and [4] to now is the hand-off to this
            // sink.
            val detectLag = rec[4] - rec[3]
            val fireLag = RuleDispatcher.firedAt - rec[4]
            Log.i(
                "FMD.Latency",
                "fired=$fired event->detect=${detectLag}ms detect->now=${fireLag}ms"
            )
            // A throwing rule must not stop the status push below or end the detector loop that
            // calls this sink.
            try {
                RuleDispatcher.fireKey(app, fired, rec[11])
            } catch (t: Throwable) {
                Log.e(TAG, "fire", t)
            }
        }
        statusRing.push(rec)
        // Posts only when no drain is pending; the drain clears the flag before popping.
        if (!drainPosted.getAndSet(true)) main.post(drain)
    }

    @Synchronized
    fun init(context: Context) {
        // Repeat calls are no-ops, so every entry point can call init() cheaply.
        if (::app.isInitialized) return
        app = context.applicationContext
        timing = VolumeTimingPrefs(app)
        detector = FmdCore.newKeyDetector { SystemClock.uptimeMillis() }
        // Settings go to the detector before the listener and armed callback are attached, so it
        // never starts without timing.
        pushSettings()
        timing.register(prefListener)
        RuleDispatcher.onArmedChanged = { _, _, _ -> pushSettings() }
        RuleDispatcher.warmUp(app)
        // detector.run(sink) is handed the detector thread; as a daemon it will not keep the
        // process alive.
        Thread({
            try {
                // Falls back to THREAD_PRIORITY_DISPLAY, and then to the default priority, if
                // raising the priority throws.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)
            } catch (t: Throwable) {
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
                } catch (t2: Throwable) { /* best effort */ }
            }
            Log.i(TAG, "key detector thread started engine=" + FmdCore.engine)
            detector.run(sink)
        }, "fmd-keys").apply { isDaemon = true }.start()
    }

    private val prefListener = InputPrefsListener(0)

    /** A timing or rule pref changed: the detector gets the new values. */
    @JvmStatic
    fun onPrefsChanged(sp: SharedPreferences, key: String?) {
        pushSettings()
    }

    /** Pushes the timing prefs and the armed rule values to the detector. */
    private fun pushSettings() {
        if (!::detector.isInitialized) return
        detector.timing(timing.volumeTiming())
        val v = RuleDispatcher.armed
        detector.arm(
            v[0],
            v[1],
            v[2],
            timing.getEarlyFire()
        )
    }

    /** Resets the detector; the held-key mirror is cleared on the main
     *  thread. */
    fun resetDetectors() {
        if (!::app.isInitialized) return
        detector.reset()
        // The mirror fields are not synchronized, so they are only written on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) mirrorReset()
        else main.post(Runnable { mirrorReset() })
    }

    /** Detector stats snapshot; all zeros before init. */
    fun stats(): LongArray {
        val out = LongArray(8)
        if (::detector.isInitialized) detector.stats(out)
        return out
    }

    /**
     * Formatter is built per call; SimpleDateFormat is not thread-safe to share.
     */
    private fun now() = SimpleDateFormat(
        "HH:mm:ss", Locale.US
    ).format(Date())

    /** Localized summary of the last volume key event, its source and result. */
    fun volumeStatusAr(context: Context): String {
        val l = L10n.ctx(context)
        val e = lastVolumeEvent
        return if (e == null) {
            l.getString(R.string.volume_status_unseen)
        } else {
            val none = l.getString(R.string.dash)
            val result = lastVolumeResult
            l.getString(
                R.string.volume_status_seen,
                l.getString(R.string.with_time, e(l), lastVolumeEventAt),
                lastVolumeSource?.let { l.getString(it.labelRes) } ?: none,
                result?.let {
                    l.getString(R.string.with_time, it(l), lastVolumeResultAt)
                } ?: none
            )
        }
    }

    // ── status formatting (main thread) ──

    @Volatile private var lastAnySource: KeySource? = null
    @Volatile private var lastVolumeEvent: ((Context) -> String)? = null
    @Volatile private var lastVolumeResult: ((Context) -> String)? = null
    @Volatile private var lastVolumeSource: KeySource? = null
    @Volatile
    private var lastVolumeEventAt: String = ""
    @Volatile
    private var lastVolumeResultAt: String = ""

    /** [1]: source (0 = accessibility), [2] >= 0 marks a key from that
     *  source, [0] == 0 is a volume key record. */
    private fun onStatus(rec: LongArray) {
        val source = if (rec[1] == 0L) KeySource.ACCESSIBILITY else KeySource.SHIZUKU
        if (rec[2] >= 0) lastAnySource = source
        if (rec[0] == 0L) {
            volumeStatus(
                rec,
                source
            )
        }
    }

    private fun volumeStatus(rec: LongArray, source: KeySource) {
        val key = if (rec[8] == 1L) R.string.vol_key_down else R.string.vol_key_up
        val event: ((Context) -> String)? = when (rec[7]) {
            1L -> txt(R.string.vol_ev_down, txt(key))
            2L -> txt(R.string.vol_ev_up, txt(key))
            3L -> txt(R.string.vol_ev_down_chord, txt(key))
            4L -> txt(R.string.vol_ev_up_after_chord, txt(key))
            else -> null
        }
        val lastUp = rec[10]
        val gap = rec[11]
        // a non-negative code in [6] is the fired gesture
        val trigger = if (rec[6] >= 0) CoreCodes.gesture(rec[6]) else null
        // Only when [6] is 21 is [11] decoded as a sequence rather than shown as a gap.
        val seq = if (rec[6] == 21L)
            VolumeSequence.fromCode(gap) else null
        val result: ((Context) -> String)? = when (rec[9]) {
            1L -> txt(R.string.vol_res_chord)
            2L -> txt(R.string.vol_res_too_fast, lastUp, gap)
            4L -> txt(R.string.vol_res_invalid)
            5L -> txt(R.string.vol_res_single)
            6L -> txt(R.string.vol_res_too_many, lastUp)
            9L ->
                txt(R.string.vol_res_hold_too_many, lastUp)
            7L ->
                txt(R.string.vol_res_gap_oor, lastUp)
            8L -> txt(R.string.vol_res_mixed, lastUp)
            3L -> when {
                trigger == null -> null
                // a decoded sequence lists its steps; otherwise the gesture
                // label, with the gap when there is one
                seq != null -> {
                    { ctx: Context ->
                        val sequence = VolumeSequence
                        L10n.str(
                            ctx,
                            R.string.vol_res_fired_seq,
                            sequence.arrows(seq),
                            sequence.spoken(ctx, seq)
                        )
                    }
                }

                // A sequence gesture whose code in [11] does not decode is shown as invalid.
                trigger == GestureType.VOLUME_SEQUENCE ->
                    txt(R.string.vol_res_invalid)

                gap >= 0 -> txt(R.string.vol_res_fired_gap, txt(trigger.labelRes), gap)
                else -> txt(R.string.vol_res_fired, txt(trigger.labelRes))
            }

            else -> null
        }
        val at = now()
        // Only records with a known event kind replace the event and its source; the result keeps
        // its own timestamp.
        event?.let {
            lastVolumeEvent = it
            lastVolumeEventAt = at
            lastVolumeSource = source
        }
        if (result != null) {
            lastVolumeResult = result
            lastVolumeResultAt = at
        }
        if (trigger != null) {
            val pattern = if (seq != null) VolumeSequence.key(seq) else trigger.name
            Log.i(
                TAG,
                "fired $pattern gap=$gap engine=${FmdCore.engine} lagMs=${
                    SystemClock.uptimeMillis() - rec[4]
                }"
            )
        }
    }

    /** Volume keys from the accessibility service. Returns true to consume a
     *  repeat of the held key when the detector reports it and no chord is
     *  in progress. */
    fun fromAccessibility(context: Context, event: KeyEvent): Boolean {
        init(context)
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
            event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
        ) return false
        val editionAccepts = Edition.acceptAccessibilityKey(
            app
        )
        if (!editionAccepts) return false
        val down = when (event.action) {
            KeyEvent.ACTION_UP -> false
            KeyEvent.ACTION_DOWN -> true
            else -> return false
        }
        val t = event.eventTime
        // Shizuku delivered keys since the last look: the mirror is stale
        val seen = shizukuEvents.get()
        // The mirror only tracks accessibility keys, so any Shizuku traffic since the last call
        // makes it unreliable.
        if (seen != mSeenShizuku) {
            mSeenShizuku = seen
            mirrorReset()
        }
        // Any key here is volume up or down, so vi is 0 for up and 1 for down.
        val vi = if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) 0 else 1
        val repeat = if (down) event.repeatCount else 0
        // Only the first down of a press updates the mirror; auto-repeats leave the chord state
        // alone.
        if (down && repeat == 0) {
            // the other volume key is held: this press is part of a chord
            if (mChord || isDownM(1 - vi)) mChord = true
            setDownM(vi, true)
        } else if (!down) {
            setDownM(vi, false)
            // a chord ends once both keys are up
            if (mChord && !mUp && !mDown) mChord = false
        }
        // Source 0 marks accessibility in the status record ([1] == 0).
        val fired = detector.push(0, event.keyCode, down, repeat, t)
        // Consumes the event only when the detector reports the same key (vi), it is an
        // auto-repeat, and the other key is not held. For example, volume down (vi = 1) repeating
        // with fired == 1 and up released returns true.
        return down && fired == vi && repeat > 0 &&
            !mChord && !isDownM(1 - vi)
    }

    /** Key events delivered over Shizuku. */
    fun fromShizuku(context: Context, keyCode: Int, down: Boolean, t: Long) {
        init(context)
        // the power key is not passed to the detector
        if (keyCode == KeyEvent.KEYCODE_POWER) return
        if (!Edition.acceptExternalKey(app)) return
        // Counted before the push so the next accessibility event sees the change.
        shizukuEvents.incrementAndGet()
        // Shizuku keys carry no repeat count, and source 1 marks them in status.
        detector.push(1, keyCode, down, 0, t)
    }

    private fun mirrorReset() {
        mUp = false; mDown = false; mChord = false
    }

    // vi: 0 = volume up, 1 = volume down
    private fun isDownM(vi: Int) = if (vi == 0) mUp else mDown
    private fun setDownM(vi: Int, v: Boolean) {
        if (vi == 0) mUp = v else mDown = v
    }
}
