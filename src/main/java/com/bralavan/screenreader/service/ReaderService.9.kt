package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Choreographer
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicIntegerArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The accessibility service that bridges system events to Core: a per-frame event batch
 * pump, a pool of source-read tasks, the pass-through window, speech toggling and gestures.
 */
open class ReaderService : AccessibilityService(), Core.Effects {
    companion object {
        @Volatile var instance: ReaderService? = null
        @JvmStatic var hostClass: Class<*> = ReaderService::class.java
    }

    fun refreshKeyFilter() = setPracticeKeyFilter(practicing)

    fun readerStart() {
        if (readerActive) return
        readerActive = true
        // The sound worker is rebuilt when a previous stop shut it down or it has died, because a
        // quit HandlerThread cannot be restarted.
        if (soundQuit || !soundThread.isAlive) {
            soundQuit = false
            soundThread = HandlerThread("fsr-sound", Process.THREAD_PRIORITY_DISPLAY).apply { start() }
            soundH = Handler(soundThread.looper)
        }
        MixMode.applyFlags(this, true)
        // Failures are logged rather than rethrown so a partial start still leaves readerActive
        // and the mix flags set and readerStop can undo them.
        try { readerStart0() } catch (e: Throwable) { Log.e("FSR", "reader start failed", e) }
    }
    fun readerStop() {
        if (!readerActive) return
        // Each teardown step has its own try so one failure does not skip the remaining steps, and
        // readerActive is only cleared after all of them.
        try { Overlay.practiceHide() } catch (_: Throwable) {}
        practicing = false
        try { Lightning.stop(false) } catch (_: Throwable) {}
        try { stop() } catch (e: Throwable) { Log.e("FSR", "reader stop failed", e) }
        main.removeCallbacks(keepWarm); holdsOn = false
        readerActive = false
        MixMode.applyFlags(this, false)
    }

    lateinit var actions: Actions
    lateinit var ocr: Ocr
    lateinit var speech: Speech
    lateinit var sounds: Sounds
    lateinit var device: DeviceState
    lateinit var walker: Handler
    var mic: MicWatch? = null
    @Volatile private var holdsOn = false
    @Volatile private var practicing = false
    @Volatile private var soundQuit = false           // a previous setup was shut down; a fresh worker is needed next start

    private val floodGate = FloodGate()
    private val tasks = TaskPool()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var keepWarm: Runnable
    @Volatile var progressOn = false
    @Volatile private var readerActive = false
    @Volatile private var passTarget: IntArray? = null
    private var passLimit = 0L

    @JvmField val pass = OcrFix102.Pass()
    private var passProbeAt = 0L
    @Volatile private var earlyArmAt = 0L
    private lateinit var earlyTick: Runnable

    /** Re-posts itself every 150 ms while the pass-through window is on. */
    private val passTick: Runnable = object : Runnable {
        override fun run() {
            if (!pass.on) return
            sounds.event(47, 0.08f, 0f)
            main.postDelayed(this, 150L)
        }
    }

    fun passStart(why: String, passLimit: Long) {
        if (OcrFix102.legacy) { StallLog.note("pass-through: off (ocr102_legacy), $why"); return }
        val now = SystemClock.uptimeMillis()
        this.passLimit = passLimit
        if (!pass.start(fgPkg(), now, why)) { StallLog.note("pass-through: window again ($why)"); return }
        // A region-only window is only tried for non-toggle starts that have a target; a toggle
        // always takes the whole screen.
        val partial = if (why != "toggle") passTarget else null
        OcrFix103.legacy = Core.flag("ocr103_legacy")
        // The region path needs API 30 or higher and a region that passRegionSet accepts;
        // otherwise the whole-screen path below runs.
        if (partial != null && !OcrFix103.legacy
                && Build.VERSION.SDK_INT >= 30 && passRegionSet(partial)) {
            // Only the item area passes to the game; touch exploration stays on.
            earlyArmAt = 0L; main.removeCallbacks(earlyTick)
            passRegionOn = true
            // The region window lasts at least 8000 ms; tapBusyUntil extends 2000 ms past its end,
            // so an 8000 ms window keeps taps busy for 10000 ms.
            this.passLimit = maxOf(passLimit, 8000L)
            tapBusyUntil = now + this.passLimit + 2000L
            passProbeAt = now
            speech.speak(getString(R.string.pass_now), true, 0, 0, 0)
            StallLog.note("pass-through: ON for ${pass.pkg} ($why), only the item area " +
                "${partial.joinToString()} passes to the game for up to ${this.passLimit} ms, exploration stays on")
            main.removeCallbacks(passTick); main.postDelayed(passTick, 150L)
            return
        }
        if (earlyArmAt != 0L) earlyDisarm("whole-screen window")
        passRegionOn = false
        tapBusyUntil = now + passLimit + 2000L
        passProbeAt = now
        speech.speak(getString(R.string.pass_now), true, 0, 0, 0)
        try {
            synchronized(MixMode.infoLock) {
                // The info is changed and written back under infoLock so it does not race with
                // MixMode.applyFlags changing the same flags.
                serviceInfo?.let { it.flags = it.flags and AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE.inv(); serviceInfo = it }
            }
        } catch (e: Throwable) { StallLog.note("pass-through: could not turn exploration off: $e"); pass.end(); return }
        StallLog.note("pass-through: ON for ${pass.pkg} ($why), touch exploration off for up to $passLimit ms")
        main.removeCallbacks(passTick); main.postDelayed(passTick, 150L)
    }

    @Volatile private var autoAskAt = 0L

    fun takeAutoOcrAsk(): Boolean {
        // The stamp is cleared on read, so each ask is taken once and only within 3 s of being
        // set.
        val t = autoAskAt; autoAskAt = 0L
        return t != 0L && SystemClock.uptimeMillis() - t < 3_000L
    }

    fun passToggle() { if (pass.on) passEnd("toggle") else passStart("toggle", 8000L) }

    fun practicingNow(): Boolean = practicing

    @Volatile private var passRegionOn = false

    @JvmField @Volatile var tapBusyUntil = 0L
    private var soundH: Handler? = null

    @Volatile var screenW = 0
        private set
    @Volatile var screenH = 0
        private set

    fun pushScreen() {
        var widthPixels = resources.displayMetrics.widthPixels
        var heightPixels = resources.displayMetrics.heightPixels
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                val bounds = getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
                // Zero-sized bounds are ignored and the display metrics values are kept.
                if (bounds.width() > 0 && bounds.height() > 0) {
                    widthPixels = bounds.width()
                    heightPixels = bounds.height()
                }
            } catch (_: Throwable) {}
        }
        screenW = widthPixels
        screenH = heightPixels
        Core.setScreen(widthPixels, heightPixels)
    }

    @Volatile var lastSwipePct = 0; @Volatile var lastSwipePctAt = 0L

    @Volatile private var calibStep = 0
    private val calibN = ArrayList<Float>()
    private val calibL = ArrayList<Float>()

    @Throws(JSONException::class)
    fun startCalibration() {
        calibN.clear()
        calibL.clear()
        calibStep = 0
        if (!Core.flag("practice_mode")) {
            val s = JSONObject().put("type", "PRACTICE_TOGGLE").toString()
            Core.run(s, false)
        }
        // Calibration starts 1800 ms later, after practice mode has had time to turn on.
        main.postDelayed(StartTask(this, 19), 1800L)
    }

    /** Dispatches a single-point stroke: a long press when [hold], else a short tap. */
    fun tap(x: Float, y: Float, hold: Boolean) {
        try {
            val path = Path()
            path.moveTo(x, y)
            val builder = GestureDescription.Builder()
            val stroke = GestureDescription.StrokeDescription(path, 0L, if (hold) 800L else 60L)
            dispatchGesture(builder.addStroke(stroke).build(), null, null)
        } catch (_: Throwable) {}
    }

    // ---- batch pump: 32-byte records, flushed once per frame ----

    fun vibrate(ms: Int) {
        // The duration is clamped to 5–2000 ms; -1 selects the default amplitude.
        try { vibrator?.vibrate(VibrationEffect.createOneShot(ms.toLong().coerceIn(5L, 2000L), -1)) } catch (_: Throwable) {}
    }

    inner class Batch : Choreographer.FrameCallback {
        // eight ints per record, 32 B each
        private val buf = ByteBuffer.allocateDirect(2048).order(ByteOrder.LITTLE_ENDIAN)
        private val events = arrayOfNulls<AccessibilityEvent>(64)
        private val pkgs = arrayOfNulls<CharSequence>(64)
        private var count = 0; private var posted = false
        private val choreographer by lazy { Choreographer.getInstance() }
        fun add(e: AccessibilityEvent, type: Int, purpose: Int) {
            val win = e.windowId; val ct = e.contentChangeTypes
            // A record equal to a pending one in type, window, purpose and content-change types is
            // dropped, so a burst of identical changes yields at most one entry per frame.
            for (i in 0 until count) if (buf.getInt(i*32)==type && buf.getInt(i*32+4)==win && buf.getInt(i*32+8)==purpose && buf.getInt(i*32+12)==ct) return
            // With all 64 slots full the batch is flushed at once rather than waiting for the
            // frame callback, so a record is never lost; the next frame then finds count 0 and
            // returns early.
            if (count == 64) flush()
            val off = count*32
            val t = e.eventTime
            buf.putInt(off, type); buf.putInt(off+4, win); buf.putInt(off+8, purpose); buf.putInt(off+12, ct)
            // The 64-bit event time is split into low and high ints; flush rebuilds it, masking
            // the low half with 0xffffffff so a negative low int does not sign-extend into the
            // high half.
            buf.putInt(off+16, t.toInt()); buf.putInt(off+20, (t ushr 32).toInt())
            // Offset 24 is cleared here because Core writes the decided purpose into it during
            // filterBatch; offset 28 stays zero.
            buf.putInt(off+24, 0); buf.putInt(off+28, 0)
            val needsSrc = type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED || type == AccessibilityEvent.TYPE_VIEW_SCROLLED
            // Only content-changed and scrolled events keep a copy, since only those can be sent
            // on for a source read; every copy must end either handed to onSourceCopy or recycled
            // at the end of flush.
            events[count] = if (needsSrc) copyOf(e) else null
            pkgs[count] = if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) e.packageName else null
            count++
            if (!posted) {
                posted = true
                choreographer.postFrameCallback(this)
            }
        }
        override fun doFrame(frameTimeNanos: Long) {
            // Cleared before flushing so an add during the flush posts a fresh frame callback
            // instead of being stranded.
            posted = false
            flush()
        }
        fun flush() {
            // Count is reset before Core sees the buffer, so records added from inside the loop
            // start again at slot 0.
            val n = count; if (n == 0) return; count = 0
            // Core fills in each record's purpose at offset 24.
            Core.filterBatch(buf, n)
            for (i in 0 until n) {
                val off = i*32; val type = buf.getInt(off)
                // Slots are nulled as they are read so no event or package name is held past this
                // frame.
                val src = events[i]; events[i] = null; val pkg = pkgs[i]; pkgs[i] = null
                val t = (buf.getInt(off+16).toLong() and 0xffffffffL) or (buf.getInt(off+20).toLong() shl 32)
                val purpose = buf.getInt(off+24)
                // Purposes 11 and 3 are the source-read paths; when the flood gate refuses, the
                // copy falls through to the recycle step instead of being read.
                if (src != null && (purpose == 11 || purpose == 3) && !floodGate.allow(SystemClock.uptimeMillis())) {
                    // Flood gate refused the source read: the copy is only recycled below.
                } else when (purpose) {
                    11 -> if (src != null) {
                        PerfLog.eventRecv(type); PerfLog.decide()
                        // -1 and 3 are passed on as the read purpose; continue skips recycling
                        // because the copy now belongs to the source task.
                        onSourceCopy(src, buf.getInt(off+4), t, -1)
                        continue
                    }
                    3 -> if (src != null) {
                        PerfLog.eventRecv(type); PerfLog.decide()
                        onSourceCopy(src, buf.getInt(off+4), t, 3)
                        continue
                    }
                    4 -> if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) pkgChanged(pkg)
                }
                // copies that were not handed on are recycled here
                if (src != null) @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT < 30) { try { src.recycle() } catch (_: Throwable) {} }
            }
        }
    }

    /** Reusable source-read task, one per pool slot. */
    inner class SourceTask(private val idx: Int) : Runnable {
        private var ev: AccessibilityEvent? = null; private var win = 0; private var t = 0L; private var purpose = 0
        fun set(e: AccessibilityEvent, w: Int, tt: Long, purposeArg: Int) { ev = e; win = w; t = tt; purpose = purposeArg }
        /**
         * The slot is released before the read runs, so a long read does not keep the pool slot
         * busy.
         */
        override fun run() { val e = ev; ev = null; tasks.release(idx)
            if (e != null) readSource(e, win, t, purpose) }
    }
    inner class TaskPool {
        private val items = Array(64) { SourceTask(it) }
        private val busy = AtomicIntegerArray(items.size)
        private var hint = 0
        /**
         * The mask wraps the scan index and is only correct because the pool size, 64, is a power
         * of two; take returns null when all 64 slots are busy.
         */
        fun take(): SourceTask? { for (k in 0 until items.size) { val i = (hint + k) and (items.size-1); if (busy.compareAndSet(i,0,1)) { hint = i+1; return items[i] } }; return null }
        fun release(i: Int) = busy.set(i, 0)
    }

    @Volatile var keepAlive: MediaKeepAlive? = null
    private var vibrator: Vibrator? = null
    @Volatile private var speechMuted = false

    fun toggleSpeech() {
        val muted = !speechMuted
        speechMuted = muted
        Core.setFlag("speech_muted", muted)
        StallLog.note("speech " + if (muted) "off" else "on")
        if (muted) { speech.stopNow(); sounds.event(88) }
        else { sounds.event(89); speech.speak(getString(R.string.speech_on_word), true, 0, -1, 0) }
    }

    private var soundThread = HandlerThread("fsr-sound", Process.THREAD_PRIORITY_DISPLAY).apply { start() }

}
