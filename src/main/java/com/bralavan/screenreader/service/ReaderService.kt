package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityGestureEvent
import android.accessibilityservice.AccessibilityService
import android.annotation.TargetApi
import android.app.PendingIntent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.accessibility.AccessibilityEvent
import com.bralavan.screenreader.core.Core
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicIntegerArray

class ReaderService : AccessibilityService(), Core.Effects {
    lateinit var speech: Speech
    lateinit var sounds: Sounds
    lateinit var actions: Actions
    lateinit var device: DeviceState
    private var vibrator: Vibrator? = null
    @Volatile private var gameMode = false
    @Volatile private var speechMuted = false
    @Volatile private var speechLog = false
    @Volatile private var soundQuit = false
    @Volatile private var readerActive = false
    private var ownChecked = false
    @Volatile private var ownBroken = false
    private var own: Any? = null
    @Volatile private var earlyAt = 0L
    @Volatile private var earlyArmAt = 0L
    lateinit var walker: Handler
    private var walkerThread: android.os.HandlerThread? = null
    /**
     * Priority -4 runs sound work above normal threads so audio cues are not delayed. The thread
     * starts as soon as the service is constructed.
     */
    private var soundThread: HandlerThread = HandlerThread("fsr-sound", -4).apply { start() }
    private var soundH: Handler = Handler(soundThread.looper)
    private var fxThread: HandlerThread? = null
    private var fx: Handler? = null
    val main = Handler(Looper.getMainLooper())
    private val w = Walker()
    private val handles = Windows()
    private val batch = Batch()
    private val floodGate = FloodGate()
    private val tasks = TaskPool()
    private val keepWarm = object : Runnable {
        override fun run() {
            // A runnable left behind by an older service instance stops rescheduling itself here.
            if (instance !== this@ReaderService) return
            val pm = getSystemService(android.os.PowerManager::class.java)
            if (pm?.isInteractive == true) sounds.warm()
            if (pm?.isInteractive == true &&
                android.os.SystemClock.uptimeMillis() - navAt > 15_000L) speech.warm()
            main.postDelayed(this, 15_000L)
        }
    }
    private val screen = object : android.content.BroadcastReceiver() {
        override fun onReceive(c: android.content.Context, i: android.content.Intent) {
            speech.warm()
            pushScreen()
        }
    }
    private val progressTone = ProgressTone()
    private val progressSeen = HashMap<String, Long>()
    @Volatile private var progressOn = true
    private val burst = OcrFix97.Burst()
    @Volatile private var lastSrc = SRC_SYSTEM
    @Volatile private var touchStartAt = 0L
    @Volatile private var touchEndAt = 0L
    @Volatile private var progressReadAt = 0L

    @Volatile private var earlyK = -1
    @Volatile private var earlySpeakOn = true
    @Volatile private var previewed = false
    private var dbgRegistered = false
    private var lastAppPkg: CharSequence? = null
    private var lastPkg: CharSequence? = null
    @Volatile private var lastGestureAt = 0L
    @Volatile private var burstLegacy = false
    @Volatile private var imeKnown = false
    @Volatile private var imeShown = false
    @Volatile private var keepAlive: MediaKeepAlive? = null
    private var focus: FocusMover? = null
    private var mic: MicWatch? = null
    private var lastTypeSnd = 0L

    private val DT_HOLD_MS = 90L
    private val dt = DoubleTapWatch()
    @Volatile private var dtActivateAt = 0L
    private val dtRun = Runnable { dtRun() }
    private var holdSeen = 0
    private var holdEmpty = 0
    /**
     * The double-tap gate and DT_HOLD_MS share one 90 ms hold threshold.
     */
    private val dtGate = DtClickGate(DT_HOLD_MS)
    @Volatile private var holdsOn = false
    @Volatile private var practicing = false
    @Volatile private var hoverX = 0f
    @Volatile private var hoverY = 0f
    @Volatile private var hoverAt = 0L
    @Volatile private var hoverMoveAt = 0L
    @Volatile private var swipeAt = 0L
    @Volatile private var lastSwipePctAt = 0L
    @Volatile private var pendingMove = 0L
    @Volatile private var pendingHold = 0
    @Volatile private var holdBroken = false
    @Volatile private var holdAssignedIds: Set<Int> = emptySet()
    private val HOLD_NAMES = arrayOf("SWIPE_UP","SWIPE_DOWN","SWIPE_LEFT","SWIPE_RIGHT",
        "LEFT_RIGHT","RIGHT_LEFT","UP_DOWN","DOWN_UP",
        "LEFT_UP","LEFT_DOWN","RIGHT_UP","RIGHT_DOWN",
        "UP_LEFT","UP_RIGHT","DOWN_LEFT","DOWN_RIGHT")

    @Volatile private var lastSwipePct = -1
    @Volatile private var appChangeAt = 0L

    @Volatile private var calibStep = -1
    private val calibN = ArrayList<Float>()
    private val calibL = ArrayList<Float>()
    private var autoOcrAt = 0L
    @Volatile private var autoAskAt = 0L
    private var autoOcrPkg = ""
    private val autoOcrRun = Runnable { autoOcr() }
    /**
     * A LinkedHashMap keeps the intents in insertion order.
     */
    @JvmField val intents = LinkedHashMap<Long, PendingIntent>()
    private val appNames = HashMap<String, String?>()

    lateinit var ocr: Ocr
    private val notifGroup = NotifGroup27()
    private var passProbeAt = 0L
    private var ocrTapAt = 0L
    private var ocrTapN = 0
    private var ocrTapX = -1f
    private var ocrTapY = -1f

    @JvmField val tapJob = OcrTap100.Coalesce()
    private val tapMemory: OcrTap100.Memory by lazy {
        val memory = OcrTap100.Memory()
        runCatching {
            // A missing or unreadable preference leaves the memory empty instead of failing the
            // lazy init.
            memory.load(this.getSharedPreferences("fsr_tap100", 0).getString("styles", "") ?: "")
        }
        memory
    }
    @Volatile @JvmField var tapBusyUntil = 0L
    private val rescanJob = OcrTap100.Coalesce()
    @Volatile private var screenW = 0
    @Volatile private var screenH = 0

    @JvmField val pass = OcrFix102.Pass()
    private var passLimit = 4000L
    private val passPkgs: HashSet<String> by lazy {
        val s = HashSet<String>()
        runCatching {
            this.getSharedPreferences("fsr_tap100", 0).getString("pass", "")
                ?.split(',')?.filterTo(s) { it.isNotBlank() }
        }
        s
    }

    @Volatile private var passTarget: IntArray? = null
    @Volatile private var passRegionOn = false

    private val passTick = object : Runnable {
        override fun run() {
            if (!pass.on) return
            val now = android.os.SystemClock.uptimeMillis()
            val screenOn = runCatching {
                // If the power state cannot be read, the screen is assumed on so the pass keeps
                // running.
                getSystemService(android.os.PowerManager::class.java).isInteractive }
                .getOrDefault(true)
            // A touch counts as in progress when the last start is newer than the last end and it
            // began during this pass.
            val tapped = touchStartAt > touchEndAt && touchStartAt >= pass.startedAt
            if (!passRegionOn && touchStartAt >= pass.startedAt &&
                touchStartAt > 0L) pass.touch()
            val stop = pass.shouldEnd(now, fgPkg(), screenOn, tapped, touchEndAt, passLimit)
                ?: if (now - pass.startedAt >= passLimit) "timeout" else null
            if (stop != null) {
                passEnd(stop); return
            }
            // While no touch is in progress, probe the screen at most every 700 ms.
            if (!tapped && now - passProbeAt >= 700L && !ocr.isBusy) {
                passProbeAt = now
                val next = tapJob.next()
                val pkg = pass.pkg
                verifyTap(next, 6) { passProbed(pkg, it) }
            }
            main.postDelayed(this, 150L)
        }
    }
    private val earlyTick = object : Runnable {
        override fun run() {
            // earlyArmAt set to 0 means disarmed, and the tick then stops without rescheduling.
            if (earlyArmAt == 0L) return
            if (OcrFix104.earlyExpired(earlyArmAt, android.os.SystemClock.uptimeMillis(),
                    pass.on && passRegionOn)) {
                earlyDisarm("timeout")
                return
            }
            main.postDelayed(this, 250L)
        }
    }

    @Volatile private var ocrDt = false
    @Volatile private var hoverIdx = -1
    private val noAutoOcr = true
    @Volatile private var watching = false
    private val watchRun = object : Runnable {
        override fun run() {
            val screenOn = runCatching {
                getSystemService(android.os.PowerManager::class.java).isInteractive
            }.getOrDefault(true)
            // noAutoOcr is always true, so this check ends the watch on its first run.
            if (noAutoOcr || !gameMode || !screenOn || OcrFix99.legacy) {
                watching = false
                StallLog.note("ocr watch: stopped (game=$gameMode screen=$screenOn)")
                return
            }
            // No rescan is started while a tap is still holding OCR busy.
            if (android.os.SystemClock.uptimeMillis() > tapBusyUntil &&
                OcrFix99.Rescan.watchDue(screenOn, gameMode, ocr.isBusy,
                    android.os.SystemClock.uptimeMillis() - navAt))
                ocrRescan("watch", true)
            // The poll interval adapts to how many consecutive OCR results changed.
            main.postDelayed(this, OcrFix99.Rescan.watchEvery(ocr.changedStreak))
        }
    }

    @Volatile private var navAt = 0L

    private val walkGate = WalkGate(NAV_QUIET_MS)
    private val navGen = walkGate.gen
    private val releaseParked = Runnable { releaseParked() }
    /**
     * Concurrent sets let callbacks on several threads add and remove keys without locking.
     */
    private val fullQueued = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>()

    private val deferredSub = java.util.concurrent.ConcurrentHashMap.newKeySet<Long>()
    private val deferredSrc = java.util.concurrent.ConcurrentLinkedDeque<Triple<AccessibilityEvent, Int, Long>>()
    private val deferredPosted = java.util.concurrent.atomic.AtomicBoolean(false)
    // Replays deferred source reads and refreshes once navigation has been quiet long enough.
    private val drainDeferred = object : Runnable {
        override fun run() {
            // With navAt at 1000 and NAV_QUIET_MS at 250, a run at 1100 waits 150 ms and tries
            // again, so it keeps sliding while navigation continues.
            val wait = navAt + NAV_QUIET_MS - SystemClock.uptimeMillis()
            if (wait > 0L) {
                walker.postDelayed(this, wait)
                return
            }
            // The flag is cleared before the queue is drained, so an event queued during the drain
            // posts a new run instead of being stranded.
            deferredPosted.set(false)
            while (true) {
                // The -1 passed below marks these reads as replayed rather than live.
                val (ev, w, at) = deferredSrc.pollFirst() ?: break
                readSource(ev, w, at, -1)
            }
            val parked = deferredSub.toList()
            // Only the keys in the snapshot are removed, so keys parked while this loop runs
            // survive for the next drain.
            deferredSub.removeAll(parked.toSet())
            for (key in parked) {
                // The high 32 bits of the key hold the first argument and the low 32 bits the
                // second. For example, key 0x0000000500000007 refreshes (5, 7).
                refresh((key shr 32).toInt(), key.toInt())
            }
        }
    }

    @TargetApi(30)
    override fun onGesture(gestureEvent: AccessibilityGestureEvent): Boolean {
        // Returning false while inactive lets the system handle the gesture normally.
        if (!readerActive) return false
        val at = SystemClock.uptimeMillis()
        // A gesture rejected as a burst copy still returns true, so the system treats it as
        // handled and does not act on the duplicate itself.
        if (!burst97(at)) {
            StallLog.note("gesture id=${gestureEvent.gestureId} at=$at dropped (burst copy, ${at - lastGestureAt} ms after the previous)")
            return true
        }
        // The log line is written in finally, so it appears even when handling throws.
        try { return onGesture82(gestureEvent) }
        finally { StallLog.note("gesture id=${gestureEvent.gestureId} at=$at") }
    }

    @Deprecated("Deprecated in Java")
    override fun onGesture(gestureId: Int): Boolean {
        if (!readerActive) return false
        val at = SystemClock.uptimeMillis()
        if (!burst97(at)) {
            StallLog.note("gesture id=$gestureId at=$at dropped (burst copy, legacy callback)")
            return true
        }
        try { return gesture(gestureId) }
        finally { StallLog.note("gesture id=$gestureId at=$at (legacy callback)") }
    }


    inner class TaskPool {
        private val items = Array(MAX) { SourceTask(it) }
        private val busy = AtomicIntegerArray(items.size)
        private var hint = 0

        // Claims a free slot, scanning from just after the last slot handed out.
        fun take(): SourceTask? {
            repeat(items.size) {
                // The mask works as a modulo only because MAX is a power of two (64). With hint
                // 63, the tries run 63, 0, 1, ... and each slot is visited exactly once.
                val i = (hint + it) and (items.size - 1)
                // The compare-and-set from 0 to 1 is what claims a slot. A plain read followed by
                // a write would let two threads take the same task.
                if (busy.compareAndSet(i, 0, 1)) {
                    // hint may go one past the last index, which is harmless because the mask
                    // wraps it on the next call. It is not atomic, so a stale value only changes
                    // where the scan starts, never which slot is claimed.
                    hint = i + 1
                    return items[i]
                }
            }
            // Every slot is busy, so callers must handle null rather than expect a task.
            return null
        }

        /**
         * Each slot must be released exactly once after its task finishes, or it stays claimed for
         * good and the pool shrinks.
         */
        fun release(i: Int) = busy.set(i, 0)
    }

    companion object {
        private const val MAX = 64
        private const val CLIP_LABEL = "fsr"
        private const val DEFERRED_MAX = 32
        private const val NAV_QUIET_MS = 250L
        private const val SCROLL_SETTLE_MS = 800L
        private const val WARM_EVERY_MS = 15_000L
        private const val SOURCE = 11
        const val SRC_SYSTEM = 0
        const val SRC_OWN = 1
        private const val TAG = "FSR"
        private const val OCR_TAP_DELAY_MS = 60L
        private val SCROLL_POLL_MS = longArrayOf(60, 130, 220, 330, 470, 620)

        private val HTML = arrayOf("HEADING","LINK","BUTTON","CONTROL","LIST","TABLE","LANDMARK")
        @Volatile var instance: ReaderService? = null
        @JvmStatic var hostClass: Class<*> = ReaderService::class.java
    }


}
