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
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.MotionEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.bralavan.screenreader.R
import com.bralavan.screenreader.ui.Catalog
import com.bralavan.screenreader.ui.More
import android.app.Notification
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.graphics.Region
import android.view.Display
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import com.bralavan.screenreader.App
import com.bralavan.screenreader.ui.MainActivity
import compat.ServiceInfoApi34
import java.io.File
import java.util.concurrent.ConcurrentLinkedDeque
import android.accessibilityservice.AccessibilityServiceInfo
import android.graphics.Point
import android.view.WindowManager
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import android.os.UserManager
import android.view.accessibility.AccessibilityManager
import android.content.res.Configuration
import android.view.KeyEvent
import android.os.VibrationEffect
import android.view.Choreographer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONException

/**
 * The screen reader's accessibility service.
 * The reader service: feeds accessibility events to [Core] and applies the effects it returns.
 * The accessibility service that bridges system events to Core: a per-frame event batch
 * pump, a pool of source-read tasks, the pass-through window, speech toggling and gestures.
 */
open class ReaderService : AccessibilityService(), Core.Effects {
    /**
     * Set in readerStart0; handlers that use these fields rely on readerActive having been checked
     * at their entry point, because touching them before readerStart0 throws.
     */
    lateinit var speech: Speech
    lateinit var sounds: Sounds
    lateinit var actions: Actions
    lateinit var device: DeviceState
    /**
     * Fetched in readerStart0; while it is null, vibrate does nothing.
     */
    private var vibrator: Vibrator? = null
    /**
     * Switched only by setGameMode after autoOcrCheck counts readable nodes. While on, gestures
     * may trigger OCR rescans and the watch loop may keep running.
     */
    @Volatile private var gameMode = false
    /**
     * Persisted as the flag speech_muted and loaded at start. While it is true, onEffect kind 1
     * speaks nothing and only acknowledges ids at or above 1073741824 through Core.speechDone.
     */
    @Volatile var speechMuted = false
    /**
     * Toggled by the debug broadcast's speechlog extra. When it is on, every line onEffect speaks
     * is logged under FSR.Speech with its flush or queue mode.
     */
    @Volatile private var speechLog = false
    @Volatile private var soundQuit = false           // a previous setup was shut down; a fresh worker is needed next start
    /**
     * True from readerStart until readerStop. onAccessibilityEvent, both onGesture callbacks and
     * onKeyEvent return at once while it is false, so no helper is touched before it exists.
     */
    @Volatile var readerActive = false
    /**
     * Set after the first touch check in checkOwnDelivers, whatever its result, so the 250 ms
     * delivery probe runs once per service lifetime.
     */
    private var ownChecked = false
    /**
     * Set when the own recognizer saw no touch events after a touch started; at the same time the
     * own_gestures flag is switched off.
     */
    @Volatile private var ownBroken = false
    // own-gesture recognizer
    private var own: Any? = null
    /**
     * nanoTime of the earcon last played early by earlyEarcon, with earlyK holding its sound id.
     * EarconArbiter compares the engine's later earcon against this pair, and onEngineEarcon
     * zeroes it once that earcon is handled.
     */
    @Volatile private var earlyAt = 0L
    /**
     * Uptime at which the OCR item area was armed as a pass-through region before the tap was
     * confirmed. Zero means disarmed, and earlyTick stops rescheduling itself on zero.
     */
    @Volatile private var earlyArmAt = 0L
    /**
     * Handler of the fsr-walker thread, which runs at urgent display priority. Source reads,
     * deferred drains, full and subtree refreshes and exploreAtNow are posted here, so the shared
     * Walker w is driven from this one thread.
     */
    lateinit var walker: Handler
    private lateinit var walkerThread: android.os.HandlerThread
    /**
     * Built with the object at priority -4. stop quits it and sets soundQuit, and readerStart then
     * replaces it and soundH, because a quit HandlerThread cannot be restarted.
     */
    private var soundThread: HandlerThread = HandlerThread("fsr-sound", -4).apply { start() }
    // dedicated audio response thread
    var soundH: Handler = Handler(soundThread.looper)
    /**
     * fsr-fx thread, set up in readerStart0. It takes OCR rescans and probes, progress range reads
     * and package-change bookkeeping, keeping them off both main and the walker.
     */
    private lateinit var fxThread: HandlerThread
    private lateinit var fx: Handler
    /**
     * Main-thread handler used for timers (keepWarm, passTick, earlyTick, watchRun, the OCR tap
     * chain) and for injected gestures' callbacks.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * One Walker reused for every walk: reset, add or walk, then send. It keeps state between
     * those calls, so interleaved use from two threads would mix two walks.
     */
    private val w = Walker()
    /**
     * Per-window tables of node handles. node() looks ids up here, refresh0 swaps in a fresh table
     * after a complete walk, and sendWindows keeps only the tables of windows still on screen.
     */
    private val handles = Windows()
    /**
     * Collects window, content, scroll and windows-changed events and hands them to
     * Core.filterBatch once per frame.
     */
    private val batch = Batch()
    /**
     * Consulted in Batch.flush before a batched source read; when it refuses, the event copy is
     * dropped instead of being read.
     */
    private val floodGate = FloodGate()
    /**
     * Fixed pool of reusable SourceTask runnables, so carrying an event to the walker normally
     * allocates nothing.
     */
    private val tasks = TaskPool()
    // keeps the speech engine warm between utterances, reposts itself
    private val keepWarm = object : Runnable {
        // Stops rescheduling once instance no longer points at this service. Sounds are warmed
        // whenever the screen is interactive, but speech is warmed only after 15 s with no
        // navigation, so it does not compete with speech that is already active.
        override fun run() {
            if (instance !== this@ReaderService) return
            val pm = getSystemService(android.os.PowerManager::class.java)
            if (pm?.isInteractive == true) sounds.warm()
            if (pm?.isInteractive == true &&
                android.os.SystemClock.uptimeMillis() - navAt > 15_000L) speech.warm()
            main.postDelayed(this, 15_000L)
        }
    }
    /**
     * Registered in readerStart0 for screen-on and configuration changes. It warms speech and
     * resends the display size to Core, because a rotation changes the width and height that Core
     * and the OCR mapping use.
     */
    private val screen = object : android.content.BroadcastReceiver() {
        override fun onReceive(c: android.content.Context, i: android.content.Intent) {
            speech.warm()
            pushScreen()
        }
    }
    /**
     * Turns successive progress percentages per key into a tone level; zero means no tone for that
     * update.
     */
    private val progressTone = ProgressTone()
    /**
     * Maps package, U+001F and notification title to the uptime of the last progress notification.
     * When it grows past 32 entries, entries older than 15 s are pruned.
     */
    private val progressSeen = HashMap<String, Long>()
    @Volatile var progressOn = true
    /**
     * Judges whether a gesture is a new one or a duplicate delivered close behind the previous
     * one; acceptGesture asks it unless the legacy flag is set.
     */
    private val burst = OcrBasics.Burst()
    /**
     * SRC_SYSTEM or SRC_OWN, set through markSource; practice reports use it to say which
     * recognizer produced the gesture.
     */
    @Volatile private var lastSrc = SRC_SYSTEM
    /**
     * A touch counts as in progress while touchStartAt is later than touchEndAt. The pass tick,
     * tapWhenFree and the OCR tap memory compare these two stamps.
     */
    @Volatile private var touchStartAt = 0L
    @Volatile private var touchEndAt = 0L
    /**
     * Throttles range reads from progress to one every 200 ms; events that carry their own item
     * count skip the throttle.
     */
    @Volatile private var progressReadAt = 0L

    @Volatile private var earlyK = -1
    /**
     * Loaded from the early_speak setting: any value other than "0" lets earlySpeak run.
     */
    @Volatile private var earlySpeakOn = true
    /**
     * Set by previewFor when the newly focused node carries the reader's sound extra.
     * onEngineEarcon then skips ids up to 1 and 19..22 once, since a preview already played.
     */
    @Volatile private var previewed = false
    /**
     * Keeps the debug receiver from being registered twice when the reader is started again in the
     * same service object.
     */
    private var dbgRegistered = false
    private var lastAppPkg: CharSequence? = null // last open app, for app-switch earcon
    /**
     * Last non-IME package sent to Core with setState(8, ...); repeated window events from the
     * same app do not resend it.
     */
    private var lastPkg: CharSequence? = null
    /**
     * Uptime of the last accepted gesture. It is rolled back when burst rejects one, so drop logs
     * show the gap to the accepted gesture.
     */
    @Volatile private var lastGestureAt = 0L
    /**
     * Loaded from gesture_burst_legacy; when set, every gesture is accepted without burst
     * filtering.
     */
    @Volatile private var burstLegacy = false
    /**
     * The IME earcons 86 and 87 play only after the keyboard state has been observed once, so the
     * first sendWindows stays silent.
     */
    @Volatile private var imeKnown = false
    @Volatile private var imeShown = false
    /**
     * Created in readerStart0 and stopped first in stop, even when another instance has already
     * taken over.
     */
    @Volatile var keepAlive: MediaKeepAlive? = null
    /**
     * Built in readerStart0 around ReaderStartNode. onEffect kind 4 asks it to move focus to a
     * node id, and stop quits it.
     */
    private lateinit var focus: FocusMover
    /**
     * Watches the microphone: when it reports muted, speech is muted and stopped at once.
     */
    var mic: MicWatch? = null
    /**
     * Throttles typing earcons to one per 35 ms; password characters bypass it.
     */
    private var lastTypeSnd = 0L

    /**
     * How long dtGate holds the click sound after a double tap. A toggle's click event arriving
     * within this time cancels the pending dtRun and plays its own earcon instead.
     */
    private val DT_HOLD_MS = 90L
    /**
     * Fed touch start and end from onAccessibilityEvent and told about any other input with
     * other(). end returning true means a double tap finished, and dtActivate follows.
     */
    private val dt = DoubleTapWatch()
    /**
     * nanoTime of the last double-tap activation or toggle click. EarconArbiter uses it, and
     * onEngineEarcon clears it when it drops engine earcon 2.
     */
    @Volatile private var dtActivateAt = 0L
    /**
     * Runs DT_HOLD_MS after a double tap unless a click event cancels it first; gesture also
     * removes it.
     */
    val dtRun = Runnable {
        dtGate.fired()
        dtClickSound()
    }
    /**
     * Count of hold-watch gestures that came with motion events. Together with holdEmpty it
     * decides whether the device delivers motion events at all.
     */
    private var holdSeen = 0
    /**
     * After two gestures with zero motion events and none with events, gestureWithHolds sets
     * holdBroken and applyHoldWatch switches the watch off.
     */
    private var holdEmpty = 0
    /**
     * Decides for each double-tap end or click whether the click sound waits, plays now or cuts
     * the previous sound.
     */
    private val dtGate = DtClickGate(DT_HOLD_MS)
    // whether the swipe-and-hold watch flag is currently set on the service info
    @Volatile private var holdsOn = false
    /**
     * True between practice start and stop from practiceAsk or practiceNow. Back keys then leave
     * practice, and ownActivate only reports gestures.
     */
    @Volatile private var practicing = false
    /**
     * Centre of the last OCR box spoken by ocrHover, in screenshot coordinates. ocrTap uses it
     * instead of the given point when the hover is recent.
     */
    @Volatile private var hoverX = 0f
    @Volatile private var hoverY = 0f
    /**
     * Uptime of the last OCR hover; repeat hovers on the same item within 3 s only refresh it.
     */
    @Volatile private var hoverAt = 0L
    /**
     * Throttles ocrHoverMove to one hover check every 60 ms.
     */
    @Volatile private var hoverMoveAt = 0L
    /**
     * Uptime of the last swipe (ids 1..4, or own gestures 0..3). A hover older than the swipe no
     * longer steers an OCR tap.
     */
    @Volatile private var swipeAt = 0L
    /**
     * Together with lastSwipePct, lets practiceAsk speak the length of a swipe measured less than
     * 1.5 s earlier.
     */
    @Volatile var lastSwipePctAt = 0L
    /**
     * Uptime of the last finger movement in a pending hold; touch end subtracts it to learn how
     * long the finger stayed still.
     */
    @Volatile private var pendingMove = 0L
    /**
     * Gesture id above 1000 waiting for touch end to confirm a swipe-and-hold. Zero means nothing
     * is pending, and each new touch clears it.
     */
    @Volatile private var pendingHold = 0
    /**
     * Once set, applyHoldWatch never turns the hold watch on again for this service object.
     */
    @Volatile private var holdBroken = false
    /**
     * Ids 1..16 whose SR_1_<name>_HOLD gesture has actions assigned, computed by applyHoldWatch.
     * holdWanted tests membership.
     */
    @Volatile private var holdAssignedIds: Set<Int> = emptySet()
    /**
     * Index plus one gives the Android swipe gesture id of each name (SWIPE_UP is 1, DOWN_RIGHT is
     * 16), and adding 1000 gives the id of its swipe-and-hold variant.
     */
    private val HOLD_NAMES = arrayOf("SWIPE_UP","SWIPE_DOWN","SWIPE_LEFT","SWIPE_RIGHT",
        "LEFT_RIGHT","RIGHT_LEFT","UP_DOWN","DOWN_UP",
        "LEFT_UP","LEFT_DOWN","RIGHT_UP","RIGHT_DOWN",
        "UP_LEFT","UP_RIGHT","DOWN_LEFT","DOWN_RIGHT")

    /**
     * Holds the whole millimetres of the last swipe measured by longSwipe; practiceAsk speaks it
     * once and resets it to -1.
     */
    @Volatile var lastSwipePct = -1
    /**
     * nanoTime of the last app-switch earcon, passed to EarconArbiter so the engine's own earcon
     * for that change can be judged against it.
     */
    @Volatile private var appChangeAt = 0L

    /**
     * -1 when no calibration is running. Steps 0..4 collect normal swipes into calibN and steps
     * 5..9 collect long swipes into calibL.
     */
    @Volatile private var calibStep = -1
    private val calibN = ArrayList<Float>()
    private val calibL = ArrayList<Float>()
    /**
     * autoOcrAt and autoOcrPkg throttle auto OCR: the same key, a package or "window:<id>",
     * triggers at most once every 8 s.
     */
    private var autoOcrAt = 0L
    /**
     * Set when auto OCR asks for a screen read; takeAutoOcrAsk consumes it once, within 3 s.
     */
    @Volatile private var autoAskAt = 0L
    private var autoOcrPkg = ""
    /**
     * Posted on main and forwarded to fx, so autoOcrCheck's tree scan never runs on the main
     * thread.
     */
    private val autoOcrRun = Runnable { fx.post { autoOcrCheck() } }
    /** notification id → its content intent, so speaking an entry can open it. */
    @JvmField val intents = LinkedHashMap<Long, PendingIntent>()
    /** package → human label for spoken notifications. */
    private val appNames = HashMap<String, String?>()

    /**
     * Created in readerStart0. isBusy gates every rescan and tap probe, and shownItems gives the
     * boxes, texts and data used for hover and tap mapping.
     */
    lateinit var ocr: Ocr
    /**
     * Accepts or rejects notifications per package by group summary, group membership and elapsed
     * time, unless notif_summary_legacy is set.
     */
    private val notifGroup = NotifGroupFilter()
    /**
     * Last uptime at which passTick started a screen probe; probes are spaced at least 700 ms
     * apart.
     */
    private var passProbeAt = 0L
    /**
     * Time, count and point of the previous OCR tap. A repeat on the same item raises ocrTapN so
     * tapPoint can try another point.
     */
    private var ocrTapAt = 0L
    private var ocrTapN = 0
    private var ocrTapX = -1f
    private var ocrTapY = -1f

    /**
     * Job counter for OCR taps. next() starts a new job, and current(g) turns false once a newer
     * one exists, so every delayed step of an older tap stops.
     */
    @JvmField val tapJob = OcrTapStyles.Coalesce()
    /**
     * Loaded once from the styles string in prefs; a load failure leaves an empty memory instead
     * of stopping the service.
     */
    val tapMemory: OcrTapStyles.Memory by lazy {
        val memory = OcrTapStyles.Memory()
        runCatching {
            memory.load(this.getSharedPreferences("fsr_tap100", 0).getString("styles", "") ?: "")
        }
        memory
    }
    /**
     * While uptime is before this, the OCR watch skips rescans. Taps set it 8 s ahead, and
     * passStart sets it to the limit plus 2 s.
     */
    @Volatile @JvmField var tapBusyUntil = 0L
    /**
     * Job counter for rescans; a newer ocrRescan makes queued retries of older ones return.
     */
    private val rescanJob = OcrTapStyles.Coalesce()
    /**
     * Display size last sent to Core by pushScreen, shown in practice diagnostics.
     */
    @Volatile var screenW = 0
    @Volatile var screenH = 0

    /**
     * State of the pass-through window: on, package, start time and whether a touch was seen.
     */
    @JvmField val pass = OcrBoundedPass.Pass()
    /**
     * Length of the current pass-through window. passStart stores its argument here and raises it
     * to at least 8 s in region mode.
     */
    private var passLimit = 4000L
    /**
     * Packages remembered for pass-through, loaded lazily from the comma-joined pass string. Blank
     * pieces are skipped, and a read failure gives an empty set.
     */
    private val passPkgs: HashSet<String> by lazy {
        val s = HashSet<String>()
        runCatching {
            this.getSharedPreferences("fsr_tap100", 0).getString("pass", "")
                ?.split(',')?.filterTo(s) { it.isNotBlank() }
        }
        s
    }

    /**
     * Display rectangle (left, top, right, bottom) around the tapped OCR item, set by ocrTap
     * through passTargetFor. It is null when the mapping failed.
     */
    @Volatile private var passTarget: IntArray? = null
    /**
     * True when pass-through covers only the item area and touch exploration stays on; false in
     * whole-screen mode.
     */
    @Volatile private var passRegionOn = false

    /** Re-posts itself every 150 ms while the pass-through window is on. */
    private val passTick = object : Runnable {
        // Ends its own loop simply by not reposting, either here when the window is already off or
        // after passEnd.
        override fun run() {
            if (!pass.on) return
            val now = android.os.SystemClock.uptimeMillis()
            val screenOn = runCatching {
                getSystemService(android.os.PowerManager::class.java)!!.isInteractive }
                .getOrDefault(true)
            // A touch that started during the window and has not ended yet; no probe starts while
            // it lasts.
            val tapped = touchStartAt > touchEndAt && touchStartAt >= pass.startedAt
            // In whole-screen mode any touch since the start marks the window as touched, which
            // shouldEnd may use to close it.
            if (!passRegionOn && touchStartAt >= pass.startedAt &&
                touchStartAt > 0L) pass.touch()
            // shouldEnd gives a reason string or null; with no reason, the window still ends as
            // "timeout" once passLimit has elapsed. For example, passLimit 8000 and started 8100
            // ms ago ends it.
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
                // Probes with a fresh tap job, so a probe result does not count for an older tap's
                // verification.
                verifyTap(next, 6, PassCheck(pkg, this@ReaderService))
            }
            main.postDelayed(this, 150L)
        }
    }
    private val earlyTick = object : Runnable {
        // Polls every 250 ms while the early item area is armed; earlyExpired decides the timeout
        // and is told whether the full region window has taken over.
        override fun run() {
            if (earlyArmAt == 0L) return
            if (OcrEarlyPass.earlyExpired(earlyArmAt, android.os.SystemClock.uptimeMillis(),
                    pass.on && passRegionOn)) {
                earlyDisarm("timeout")
                return
            }
            main.postDelayed(this, 250L)
        }
    }

    @Volatile var ocrDt = false
    @Volatile private var hoverIdx = -1
    private val noAutoOcr = true
    @Volatile private var watching = false
    /**
     * Rescans the screen while game mode lasts, at an interval that depends on how many rescans in
     * a row found changes. It clears watching when it stops, so setGameMode can start it again.
     */
    private val watchRun = object : Runnable {
        override fun run() {
            val screenOn = runCatching {
                getSystemService(android.os.PowerManager::class.java)!!.isInteractive
            }.getOrDefault(true)
            if (noAutoOcr || !gameMode || !screenOn || OcrFingerGate.legacy) {
                watching = false
                StallLog.note("ocr watch: stopped (game=$gameMode screen=$screenOn)")
                return
            }
            // No rescan while a tap is still being checked (tapBusyUntil); otherwise watchDue
            // decides from screen state, business and time since navigation.
            if (android.os.SystemClock.uptimeMillis() > tapBusyUntil &&
                OcrFingerGate.Rescan.watchDue(screenOn, gameMode, ocr.isBusy,
                    android.os.SystemClock.uptimeMillis() - navAt))
                ocrRescan("watch", true)
            main.postDelayed(this, OcrFingerGate.Rescan.watchEvery(ocr.changedStreak))
        }
    }

    /**
     * Uptime of the last navigation gesture, set by onNav. bursting, drainDeferred, autoOcrCheck,
     * keepWarm and the OCR watch all measure quiet time from it.
     */
    @Volatile private var navAt = 0L

    /**
     * Holds back full walks while a finger explores the screen: fullWait answers wait, park or go,
     * and touch end releases parked windows.
     */
    private val walkGate = WalkGate(NAV_QUIET_MS)
    /**
     * Generation counter taken from walkGate. refresh0 passes it and its current value to
     * Walker.walk, which can then abort a walk that a newer generation has made stale.
     */
    private val navGen = walkGate.gen
    private val releaseParked = Runnable { releaseParked() }
    /**
     * Windows with a full refresh posted. add fails for a window already queued, so each window
     * has at most one pending fullRefresh.
     */
    private val fullQueued = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>()

    /**
     * Subtree refresh keys (window in the upper 32 bits, root node in the lower) parked during a
     * navigation burst; being a set, repeats collapse.
     */
    private val deferredSub = java.util.concurrent.ConcurrentHashMap.newKeySet<Long>()
    /**
     * Event copies whose content reads were put off during a burst, in arrival order; readSource
     * keeps at most 32 and drops the oldest.
     */
    private val deferredSrc = java.util.concurrent.ConcurrentLinkedDeque<Triple<AccessibilityEvent, Int, Long>>()
    /**
     * Ensures only one drainDeferred is pending on the walker at a time.
     */
    private val deferredPosted = java.util.concurrent.atomic.AtomicBoolean(false)
    // Replays deferred source reads and refreshes once navigation has been quiet long enough.
    private val drainDeferred = object : Runnable {
        override fun run() {
            // Waits out the quiet period: navigation at 1000 and now 1100 with 250 ms quiet gives
            // 150, so the drain reposts itself for 150 ms later.
            val wait = navAt + NAV_QUIET_MS - SystemClock.uptimeMillis()
            if (wait > 0L) {
                walker.postDelayed(this, wait)
                return
            }
            // Cleared before draining, so reads deferred again during this drain schedule a fresh
            // drain.
            deferredPosted.set(false)
            while (true) {
                val (ev, w, at) = deferredSrc.pollFirst() ?: break
                // Each replay uses mode -1 and may be deferred again if navigation resumed
                // meanwhile.
                readSource(ev, w, at, -1)
            }
            // Snapshot then remove: keys added while the loop runs stay for the next drain.
            val parked = deferredSub.toList()
            deferredSub.removeAll(parked.toSet())
            for (key in parked) {
                refresh((key shr 32).toInt(), key.toInt())
            }
        }
    }

    /**
     * When the core flag is set, notifications skip the group-summary filter.
     */
    private val notifSummaryLegacy: Boolean
        get() = Core.flag("notif_summary_legacy")

    /**
     * Android 11+ gesture callback. Returning false while inactive leaves the gesture to the
     * system; burst copies are consumed with true so they are neither handled nor passed on.
     */
    @TargetApi(30)
    override fun onGesture(gestureEvent: AccessibilityGestureEvent): Boolean {
        if (!readerActive) return false
        val at = SystemClock.uptimeMillis()
        if (!acceptGesture(at)) {
            StallLog.note("gesture id=${gestureEvent.gestureId} at=$at dropped (burst copy, ${at - lastGestureAt} ms after the previous)")
            return true
        }
        // Every accepted gesture is logged after handling, even when handling throws.
        try { return gestureWithHolds(gestureEvent) }
        finally { StallLog.note("gesture id=${gestureEvent.gestureId} at=$at") }
    }

    /**
     * Callback used where the gesture-event form is not delivered; it has no motion events, so no
     * hold watch or calibration.
     */
    @Deprecated("Deprecated in Java")
    override fun onGesture(gestureId: Int): Boolean {
        if (!readerActive) return false
        val at = SystemClock.uptimeMillis()
        if (!acceptGesture(at)) {
            StallLog.note("gesture id=$gestureId at=$at dropped (burst copy, legacy callback)")
            return true
        }
        try { return gesture(gestureId) }
        finally { StallLog.note("gesture id=$gestureId at=$at (legacy callback)") }
    }


    /**
     * Opens the UI for a Core request: 1 text input, 2 notification history, 3 or 5 a local or
     * global list, 4 a search field, 7 practice. The id travels back with the answer.
     */
    internal fun ask(kind: Int, id: Long, type: String) {
        when (kind) {
            1 -> Overlay.input(this, getString(R.string.lb_dialog), type, AskText(id))
            3, 5 -> {
                // The list arrives as newline-separated entries. "GRAN:n" entries are labelled
                // with granularity label n, so "GRAN:2" takes More.G_LABELS[2], and a bad number
                // falls back to label 0. Other entries use their catalog label when one exists,
                // else the raw name.
                val items = type.split('\n').filter { it.isNotEmpty() }
                val labels = items.map {
                    if (it.startsWith("GRAN:")) getString(R.string.mn_gran, getString(
                            More.G_LABELS.getOrElse(it.substring(5).toIntOrNull() ?: 0) { More.G_LABELS[0] }))
                    else Catalog.label(it).let { res -> if (res != 0) getString(res) else it }
                }
                sounds.event(76)
                val title = getString(if (kind == 3)
                    R.string.mn_local else R.string.mn_global)
                Overlay.list(this, title, labels, AskSelection(this, id, items))
            }
            4 -> Overlay.input(this, getString(R.string.mn_search), type, AskQuery(this, id))
            2 -> history()
            7 -> practiceAsk(id, type)
        }
    }

    /**
     * Runs on fx from autoOcrRun. It decides from the node tree whether the foreground app has too
     * little accessible text and, if so, turns game mode on and asks Core for a screen OCR.
     */
    fun autoOcrCheck() {
        val sinceNav = SystemClock.uptimeMillis() - navAt
        // Too soon after navigation: reschedule for the end of the 1 s quiet period plus 50 ms, so
        // 300 ms after a gesture it retries 750 ms later.
        if (sinceNav < 1000L) {
            PerfLog.ocrNavSkip()
            main.removeCallbacks(autoOcrRun)
            main.postDelayed(autoOcrRun, 1000 - sinceNav + 50)
            return
        }
        val root = try { rootInActiveWindow } catch (e: Throwable) { null }
        if (root == null) {
            // No node tree: fall back to the active application window
            val win = try {
                windows.firstOrNull {
                    it.type == AccessibilityWindowInfo.TYPE_APPLICATION && (it.isActive || it.isFocused)
                }
            } catch (e: Throwable) {
                null
            } ?: return
            val now = SystemClock.uptimeMillis()
            val key = "window:${win.id}"
            if (key == autoOcrPkg && now - autoOcrAt < 8000L) return
            autoOcrPkg = key
            autoOcrAt = now
            setGameMode(true, "window ${win.id} has no node tree")
            StallLog.note("auto ocr: window ${win.id} has no node tree -> OCR the screen")
            autoAskAt = SystemClock.uptimeMillis()
            Core.runNamed("READER_OCR_SCREEN")
            return
        }
        val pkg = root.packageName?.toString() ?: return
        // The reader itself and the system UI are never auto-OCRed.
        if (pkg == packageName || pkg == "com.android.systemui") return
        // Breadth-first count of readable nodes, stopping early once two are found
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.addLast(root)
        var seen = 0
        var readable = 0
        // Breadth-first, stopping after 400 nodes or at 2 readable nodes. Two readable nodes are
        // enough to rule the screen non-sparse.
        while (queue.isNotEmpty() && seen < 400 && readable < 2) {
            val n = queue.removeFirst()
            seen++
            if (n.isVisibleToUser) {
                if (!n.text.isNullOrBlank() || !n.contentDescription.isNullOrBlank()) readable++
            }
            for (i in 0 until n.childCount) {
                n.getChild(i)?.let { queue.addLast(it) }
            }
        }
        val now = SystemClock.uptimeMillis()
        // Sparse means no readable node, or exactly one when the legacy flag is set or the app is
        // a game: one label in a game triggers OCR, one label in an ordinary app does not.
        val sparse = readable == 0 || (readable == 1 && (OcrFingerGate.legacy || isGamePkg(pkg)))
        if (readable < 2 && sparse) {
            // Game mode is switched on before the 8 s repeat check, so the watch loop starts even
            // when this OCR request is skipped.
            setGameMode(true, "$pkg has $readable readable nodes")
            if (pkg == autoOcrPkg && now - autoOcrAt < 8000L) return
            autoOcrPkg = pkg
            autoOcrAt = now
            StallLog.note("auto ocr: $pkg has $readable readable nodes ($seen seen) -> OCR the screen")
            autoAskAt = SystemClock.uptimeMillis()
            Core.runNamed("READER_OCR_SCREEN")
            return
        }
        setGameMode(false, "$pkg has $readable readable nodes")
    }

    /**
     * Run on main after each package change. It leaves OCR double-tap mode, drops cached OCR
     * results and reloads the legacy flag before any delayed check.
     */
    fun autoOcrSchedule() {
        ocrEnd()
        ocr.invalidate()
        OcrFingerGate.legacy = Core.flag("ocr99_legacy")
        if (noAutoOcr) return
        main.removeCallbacks(autoOcrRun)
        main.postDelayed(autoOcrRun, 1200L)
    }

    /**
     * Legacy mode accepts every gesture. Otherwise burst decides, and lastGestureAt only advances
     * on acceptance.
     */
    private fun acceptGesture(now: Long): Boolean {
        val saved = lastGestureAt
        if (burstLegacy) { lastGestureAt = now; return true }
        val ok = burst.accept(now)
        if (ok) lastGestureAt = now else lastGestureAt = saved
        return ok
    }

    /**
     * A navigation burst is under way when a gesture came within 250 ms and no scroll polling is
     * outstanding. During a burst, source reads and subtree refreshes are put off.
     */
    private fun bursting(): Boolean {
        return SystemClock.uptimeMillis() - navAt < 250 &&
            StallLog.scrollsOut == 0
    }

    /**
     * Returns true when calibration consumed the gesture. The second argument is the gesture id,
     * and only ids 1..16 count. A swipe whose length cannot be measured is consumed but does not
     * advance the step.
     */
    private fun calibSwipe(path: List<MotionEvent>, fingers: Int): Boolean {
        if (calibStep !in 0..9 || fingers !in 1..16) return false
        val dNorm = swipeMm(path, fingers) ?: return true
        Log.i("FSR-TIC", "calibration ${calibStep + 1}: %.1f mm".format(dNorm))
        (if (calibStep < 5) calibN else calibL).add(dNorm)
        calibStep++
        val msg = when {
            calibStep < 5 -> getString(R.string.calib_normal, calibStep + 1)
            calibStep < 10 -> getString(R.string.calib_long, calibStep - 4)
            else -> {
                calibStep = -1
                val hold = SwipeLength.calibrate(calibN, calibL)
                // The hold threshold is saved only when calibrate succeeds; practice closes 2.5 s
                // later either way.
                hold?.let { Core.set("hold_min_mm", it.toString()) }
                main.postDelayed({ exitPractice() }, 2500)
                if (hold != null) getString(R.string.calib_done, hold)
                else getString(R.string.calib_fail)
            }
        }
        main.post(ReaderTextRunnable(this, msg, 2))
        return true
    }

    /**
     * Called at every touch start until a check completes. It snapshots the own recognizer's event
     * count and looks again 250 ms later; if nothing arrived, it switches own_gestures off and
     * reapplies the gesture flags.
     */
    private fun checkOwnDelivers() {
        val og = own as OwnGestures? ?: return
        if (ownChecked || !og.active) return
        val seen = OwnGestures.events
        // If no touch events arrived shortly after, this device does not deliver them
        main.postDelayed({
            if (!ownChecked) {
                val current = own as OwnGestures?
                if (current != null && current.active) {
                    if (OwnGestures.events != seen) {
                        ownChecked = true
                        Log.i("FSR-TIC", "own recognizer: touches arrive (${OwnGestures.events - seen} events)")
                    } else {
                        Log.w("FSR-TIC", "own recognizer: NO touches delivered by this device " +
                            "(state=${OwnGestures.lastState}); back to Android gestures")
                        ownChecked = true
                        ownBroken = true
                        StallLog.note("own engine: NO touches delivered (state=${OwnGestures.lastState}); " +
                            "back to Android gestures")
                        Core.setFlag("own_gestures", false)
                        applyOwnGestures()
                    }
                }
            }
        }, 250)
    }

    /**
     * U+001F separates fields in the strings sent through Core.call, so user text must not contain
     * it.
     */
    private fun withoutSeparator(s: String): String = s.replace('\u001f', ' ')

    /**
     * A short click first goes to a selected item action. Otherwise the node performs the click,
     * and if it refuses or throws, a stroke at its bounds centre is injected instead (800 ms for a
     * long click, 60 ms for a short one). An unknown id does nothing.
     */
    internal fun click(id: Long, long: Boolean) {
        if (!long && ItemActions.selected && ItemActions.performSelected(this)) return
        val n = node(id) ?: return
        val ok = try { n.performAction(
            if (long) AccessibilityNodeInfo.ACTION_LONG_CLICK
            else AccessibilityNodeInfo.ACTION_CLICK) } catch (e: Throwable) { false }
        if (!ok) {
            val r = Rect(); n.getBoundsInScreen(r)
            main.post { tap(r.exactCenterX(), r.exactCenterY(), long) }
        }
    }

    /**
     * The system may reuse an event after onAccessibilityEvent returns, so anything read later on
     * another thread works on a copy.
     */
    private fun copyOf(e: AccessibilityEvent): AccessibilityEvent =
        if (Build.VERSION.SDK_INT >= 30) AccessibilityEvent(e) else AccessibilityEvent.obtain(e)

    /**
     * The type comes from Core.filter: 1..3 read the source with that send mode, 4 is a package
     * change (only for window-state events, type 32), 5 forwards a text change, 6 a notification,
     * 7 an announcement, and 11 a content-only source read. Any other type is ignored.
     */
    private fun decide(e: AccessibilityEvent, k: Int, type: Int) {
        when (type) {
            1, 2, 3 -> { PerfLog.decide(); onSource(e, type) }
            4 -> if (k == 32) pkgChanged(e.packageName)
            5 -> Core.text(
                e.isPassword, e.beforeText?.toString().orEmpty(), e.text.firstOrNull()?.toString().orEmpty(),
                e.fromIndex, e.addedCount, e.removedCount)
            6 -> notification(e)
            7 -> { PerfLog.decide(); joined(e)?.let { Core.announce(it) } }
            11 -> { PerfLog.decide(); onSource(e, -1) }
            else -> {}
        }
    }

    /**
     * Returns the deepest visible node whose bounds contain the point, or null. Children are tried
     * from last to first, so of two overlapping siblings the later one wins. r is reused as
     * scratch, and depth stops at 64.
     */
    private fun deepest(top: AccessibilityNodeInfo, x: Int, y: Int, r: Rect, depth: Int): AccessibilityNodeInfo? {
        if (depth > 64) return null
        top.getBoundsInScreen(r)
        if (!top.isVisibleToUser || !r.contains(x, y)) return null
        for (i in top.childCount - 1 downTo 0) {
            val c = Walker.child(top, i) ?: continue
            val hit = deepest(c, x, y, r, depth + 1)
            if (hit != null) return hit
        }
        return top
    }

    /**
     * WAIT defers the click sound by DT_HOLD_MS so a toggle click can replace it, and PLAY_NOW
     * plays it at once.
     */
    private fun dtActivate() {
        dtActivateAt = System.nanoTime()
        when (dtGate.doubleTapEnd(SystemClock.uptimeMillis())) {
            DtClickGate.Act.WAIT -> main.postDelayed(dtRun, DT_HOLD_MS)
            DtClickGate.Act.PLAY_NOW -> dtClickSound()
            else -> {}
        }
    }

    /**
     * Plays the click only when sounds are on. The mixed player is tried first, and the sound
     * thread is the fallback.
     */
    private fun dtClickSound() {
        if (Core.flag("sounds_on") && !sounds.playMixed(2))
            soundH.post { sounds.play(2) }
    }

    /**
     * Opens the item area as a pass-through region before the injected tap is verified. Region
     * APIs need Android 11, and a failed region leaves it disarmed.
     */
    private fun earlyArm(r: IntArray) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        if (!passRegionSet(r)) { earlyArmAt = 0; return }
        earlyArmAt = SystemClock.uptimeMillis()
        StallLog.note("pass-through: item area ${r.contentToString()} armed early " +
            "(silent) while the injected tap is checked")
        main.removeCallbacks(earlyTick)
        main.postDelayed(earlyTick, 250)
    }

    /**
     * Only the early arming is cancelled when the full region window already owns the region;
     * otherwise the region is cleared.
     */
    internal fun earlyDisarm(why: String) {
        if (earlyArmAt == 0L) return
        val held = SystemClock.uptimeMillis() - earlyArmAt
        earlyArmAt = 0L
        main.removeCallbacks(earlyTick)
        if (pass.on && passRegionOn) return
        passRegionClear()
        StallLog.note("pass-through: early item area closed ($why) after $held ms")
    }

    /**
     * Plays the earcon Core predicts for a swipe before Core handles it, so the sound is not
     * delayed. Returns the play time, or 0 when nothing played (not a swipe, Core not ready, or no
     * prediction).
     */
    private fun earlyEarcon(k: Int): Long {
        if (k !in 1..4 || !Core.ready) return 0L
        val pk = Core.predictEarcon(k)
        if (pk < 0) return 0L
        if (!sounds.playMixed(pk))
            soundH.post {
                sounds.stopLast()
                sounds.play(pk)
            }
        val t = System.nanoTime()
        earlyAt = t; earlyK = pk
        return t
    }

    /**
     * Speaks Core's predicted utterance for a swipe ahead of the full handling. Returns the start
     * time, or 0 when nothing was spoken.
     */
    private fun earlySpeak(k: Int): Long {
        if (!earlySpeakOn || k !in 1..4 || !Core.ready) return 0L
        val sc = try { Core.predictSpeak(k) } catch (e: Throwable) { return 0L }
        if (sc.length < 3) return 0L
        // Two header chars precede the text: a digit and a value offset by 0x1000
        val pitch = sc[0].code - 48
        val rate = sc[1].code - 4096
        if (pitch !in 0..9 || rate < 0) return 0L
        val t = System.nanoTime()
        speech.speak(sc.substring(2), true, 0, rate, pitch)
        return t
    }

    // op: 1 select, 2 copy, 3 cut, 4 paste; falls back to the input focus when the node is not editable
    internal fun edit(id: Long, op: Int, start: Int, end: Int) {
        // Selection requests carry start and end; copy and cut first select that range unless the
        // node's selection already matches it in either order, so 5..2 matches a selection of
        // 2..5. Failures are swallowed.
        val target = node(id)?.takeIf { it.isEditable }
            ?: (try { rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) } catch (_: Throwable) { null })
            ?: return
        try {
            when (op) {
                1 -> {
                    val args = Bundle()
                    args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, start)
                    args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, end)
                    target.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args)
                }
                2, 3 -> {
                    if (target.textSelectionStart != minOf(start, end) || target.textSelectionEnd != maxOf(start, end)) {
                        val args = Bundle()
                        args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, start)
                        args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, end)
                        target.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args)
                    }
                    target.performAction(if (op == 2) AccessibilityNodeInfo.ACTION_COPY else AccessibilityNodeInfo.ACTION_CUT)
                    if (op == 3) sounds.event(74)
                }
                4 -> {
                    ClipboardPaste.into(this, target)
                    sounds.event(75)
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * With neither the practice flag nor a running practice, only the overlay is hidden; otherwise
     * the toggle goes through Core.
     */
    fun exitPractice() {
        if (!practicing && !Core.flag("practice_mode")) {
            Overlay.practiceHide()
            return
        }
        Core.run(JSONObject().put("type", "PRACTICE_TOGGLE").toString(), false)
    }

    // Run by exploreAt: start a walk from the deepest node under the point.
    fun exploreAtNow(x: Int, y: Int) {
        // Nothing is sent when no window contains the point or no node is hit.
        val seed = nodeAt(x, y) ?: return
        w.reset()
        w.add(seed.first, 0, handles.getOrPut(seed.second), seed.second)
        w.send(1, seed.second, false)
    }

    /**
     * Plays the reader's own earcons for clicks, typing, app switches and selections, alongside
     * whatever Core decides for the same event.
     */
    private fun extraEarcons(event: AccessibilityEvent, type: Int) {
        when (type) {
            AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                // Toggle clicks cancel the pending double-tap click (dtRun) and play 92 when the
                // control is now checked and 93 otherwise. CUT stops the last sound first so the
                // two never overlap.
                if (EarconRules.isToggle(event.className)) {
                    val act = dtGate.click(true, SystemClock.uptimeMillis())
                    main.removeCallbacks(dtRun)
                    dtActivateAt = System.nanoTime()
                    val cue = if (event.isChecked) 92 else 93
                    if (act == DtClickGate.Act.CUT) {
                        if (Core.flag("sounds_on") && !sounds.playMixed(cue)) {
                            soundH.post {
                                sounds.stopLast()
                                sounds.play(cue)
                            }
                        }
                    } else {
                        sounds.event(cue)
                    }
                } else if (dtGate.click(false, SystemClock.uptimeMillis()) == DtClickGate.Act.PLAY_NOW) {
                    main.removeCallbacks(dtRun)
                    dtClickSound()
                }
            }
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> {
                // Each password character plays 90 without the 35 ms throttle, so every keystroke
                // is heard.
                if (event.isPassword && event.addedCount > 0) {
                    sounds.event(90)
                    return
                }
                val now = SystemClock.uptimeMillis()
                if (now - lastTypeSnd < 35L) return
                lastTypeSnd = now
                // One or two added characters play 90 and pure deletions play 74. Larger
                // insertions, such as a ten-character paste, play nothing.
                if (event.addedCount > 0 && event.addedCount <= 2) {
                    sounds.event(90)
                } else if (event.removedCount > 0 && event.addedCount == 0) {
                    sounds.event(74)
                }
            }
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                val pkg = event.packageName
                if (pkg != null) {
                    val last = lastAppPkg
                    // Switching to a different app plays 94. System UI neither plays it nor
                    // updates lastAppPkg, so returning from the shade to the same app stays
                    // silent.
                    if (last != null && pkg != last && !EarconRules.isSystemUi(pkg)) {
                        appChangeAt = System.nanoTime()
                        sounds.event(94)
                    }
                }
                if (pkg != null && !EarconRules.isSystemUi(pkg)) lastAppPkg = pkg
            }
            AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED -> {
                // Only a real selection span plays 91; a caret move (from equal to to) does not.
                if (event.fromIndex >= 0 && event.toIndex >= 0 && event.fromIndex != event.toIndex) {
                    sounds.event(91)
                }
            }
        }
    }

    /**
     * Prefers the active or focused application window's package, then the active window's root.
     * "?" means neither is readable, and passRemember ignores it.
     */
    private fun fgPkg(): String {
        var pkg: String? = null
        try {
            val win = windows.firstOrNull {
                it.type == AccessibilityWindowInfo.TYPE_APPLICATION && (it.isActive || it.isFocused)
            }
            pkg = win?.root?.packageName?.toString()
        } catch (_: Throwable) {
        }
        if (pkg == null) pkg = rootInActiveWindow?.packageName?.toString() ?: "?"
        return pkg
    }

    /**
     * A known window asks walkGate: -1 parks the walk until stuckMs or finger lift, a positive
     * value retries after that wait, and 0 walks now. A new window walks at once. The window
     * leaves fullQueued before walking, and an aborted walk queues itself again.
     */
    private fun fullRefresh(gid: Int) {
        if (handles.get(gid) != null) {
            val check = walkGate.fullWait(SystemClock.uptimeMillis(), navAt)
            if (check == -1L) {
                if (walkGate.park(gid)) {
                    // unpark succeeds only for a still-parked window, so this timer and
                    // releaseParked cannot both run the walk.
                    walker.postDelayed({ if (walkGate.unpark(gid)) fullRefresh(gid) }, walkGate.stuckMs)
                }
                return
            }
            if (check > 0L) {
                walker.postDelayed({ fullRefresh(gid) }, check)
                return
            }
        }
        fullQueued.remove(gid)
        if (!refresh(gid, 0)) requestRefresh(gid, 0)
    }

    // Run when the finger lifts: the full refreshes parked while it explored go ahead now.
    fun releaseParked() {
        for (gid in walkGate.parkedNow()) if (walkGate.unpark(gid)) fullRefresh(gid)
    }

    /**
     * Handles a system gesture id. A paused curtain lets only double tap (17) and double tap and
     * hold (18) through. Selected items and shown OCR results take the double tap first.
     */
    private fun gesture(id: Int): Boolean {
        val paused = CurtainAndClipboard.paused()
        if (paused && id != 17 && id != 18) return true
        val t0 = System.nanoTime()
        dt.other()
        main.removeCallbacks(dtRun)
        dtGate.cancel()
        // A selected item takes the double tap.
        if (id == 17 && ItemActions.selected) {
            actions.runBlock { ItemActions.performSelected(this@ReaderService) }
            return true
        }
        // Double tap and long press on an OCR item go to the core.
        if (ocrDt && (id == 17 || id == 18)) {
            StallLog.note("ocr: double tap id=$id -> activate OCR item")
            Core.runNamed(if (id == 17) "READER_ACTIVATE" else "READER_LONG_PRESS")
            return true
        }
        // The early earcon plays even before Core.ready is checked, but never in practice.
        val pEarly = if (practiceNow()) 0L else earlyEarcon(id)
        if (!Core.ready) return false
        if (id <= 0) return false
        markSource(0)
        // ids 1..4 are swipes
        if (id in 1..4) swipeAt = SystemClock.uptimeMillis()
        if (Timing.ON) Timing.gesture()
        // Speech is cut before earlySpeak, so the predicted utterance replaces whatever was
        // playing.
        speech.stopNow()
        val eTi = earlySpeak(id)
        PerfLog.gesture(id)
        StallLog.gid = id
        onNav(t0)
        if (eTi != 0L) StallLog.spokeEarly(eTi)
        if (pEarly != 0L) StallLog.earcon(pEarly)
        device.tickTime()
        dt.other()
        // dt.other() is called both at the start and here, so a double tap in progress is broken
        // by any recognized gesture.
        val handled = Core.gesture(id)
        if (gameMode) navRescanCheck(id)
        PerfLog.gestureRecognized()
        val own = this.own as OwnGestures?
        Log.i("FSR-TIC", "system onGesture id=$id (own engine registered=${own != null && own.active})")
        return handled
    }

    /**
     * Uses the notification progress extras: a positive maximum or the indeterminate flag counts
     * as progress.
     */
    private fun hasProgress(n: Notification): Boolean {
        val extras = n.extras ?: return false
        return extras.getInt("android.progressMax", 0) > 0 || extras.getBoolean("android.progressIndeterminate", false)
    }

    /**
     * Core.call(12) returns a JSON array of entries with t, app, title and text. An empty or
     * unreadable answer falls back to reading the last notification. Each row joins the non-blank
     * fields with a relative time, and picking a row speaks it.
     */
    private fun history() {
        val array =
            try {
                JSONArray(Core.call(12) ?: "[]")
            } catch (_: Throwable) {
                JSONArray()
            }
        if (array.length() == 0) {
            Core.run("{\"type\":\"NOTIF_LAST\"}", false)
            return
        }
        val rows =
            (0 until array.length()).map { k ->
                val o = array.getJSONObject(k)
                val ago = DateUtils.getRelativeTimeSpanString(o.optLong("t"), System.currentTimeMillis(), 60000L).toString()
                listOf(o.optString("app"), o.optString("title"), o.optString("text"), ago)
                    .filter { !it.isBlank() }
                    .joinToString(", ")
            }
        Overlay.list(this, getString(R.string.nt_history), rows, { pick: Int -> Core.speak(rows[pick], true, true) })
    }

    /**
     * True when any hold gesture has a non-empty action list; any failure counts as none.
     */
    private fun holdAssigned(): Boolean =
        try {
            Core.gestureNames().split('\n').any { name ->
                HoldSwipes.isHold(name) && Core.gestureActions(name).let { !it.isBlank() && it != "[]" }
            }
        } catch (_: Throwable) {
            false
        }

    /**
     * Practice wants every hold so it can report it; otherwise only holds with assigned actions
     * are watched.
     */
    private fun holdWanted(id: Int): Boolean = practiceNow() || id in holdAssignedIds

    /**
     * The manifest category or the older game flag marks a game; an unknown package is not one.
     */
    private fun isGamePkg(pkg: String): Boolean =
        try {
            val ai = packageManager.getApplicationInfo(pkg, 0)
            ai.category == ApplicationInfo.CATEGORY_GAME || ai.flags and ApplicationInfo.FLAG_IS_GAME != 0
        } catch (_: Throwable) {
            false
        }

    /**
     * The default input method setting holds "package/class", so only the part before the slash is
     * compared.
     */
    private fun isIme(pkg: CharSequence): Boolean {
        val def =
            runCatching {
                Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            }.getOrNull() ?: return false
        return def.substringBefore('/') == pkg.toString()
    }

    /**
     * Texts are joined with single spaces; an empty list falls back to the content description,
     * and an all-blank join gives null.
     */
    private fun joined(event: AccessibilityEvent): String? {
        val texts = event.text
        if (texts.isEmpty()) return event.contentDescription?.toString()
        val sb = StringBuilder()
        for (t in texts) {
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(t)
        }
        return sb.toString().takeIf { it.isNotBlank() }
    }

    /**
     * Measures the swipe in millimetres and as a share of the screen, and lets SwipeLength decide
     * whether it was long. The length is kept for practice speech whatever the result.
     */
    private fun longSwipe(events: List<MotionEvent>, id: Int): Boolean {
        val mm = swipeMm(events, id) ?: return false
        val dm = resources.displayMetrics
        val xs = FloatArray(events.size) { events[it].x }
        val ys = FloatArray(events.size) { events[it].y }
        val percent = SwipeLength.percent(id, xs, ys, dm.widthPixels.toFloat(), dm.heightPixels.toFloat())
        val isLong = SwipeLength.isLongMm(mm, SwipeLength.FLOOR_MM, percent)
        lastSwipePct = mm.toInt()
        lastSwipePctAt = SystemClock.uptimeMillis()
        Log.i(
            "FSR-TIC",
            "hold watch: swipe $id = " + "%.1f".format(mm) +
                " mm, $percent% of the screen (hold >= 32 mm and >= 22%) -> " +
                (if (isLong) "swipe and hold" else "normal"),
        )
        return isLong
    }

    private fun navRescanCheck(id: Int) {
        if (OcrFingerGate.Rescan.navNeeds(gameMode && !OcrFingerGate.legacy, ocrDt, id in 1..4)) {
            ocrRescan("nav", false)
        }
    }

    // The upper 32 bits of a node id hold its window id.
    internal fun node(id: Long): AccessibilityNodeInfo? = handles.get((id shr 32).toInt())?.get(id)

    /**
     * Windows are tried from the top layer down. The first window whose bounds hold the point and
     * whose tree has a hit wins, and its id is returned with the node.
     */
    private fun nodeAt(x: Int, y: Int): Pair<AccessibilityNodeInfo, Int>? {
        val wins =
            try {
                windows.sortedByDescending { it.layer }
            } catch (_: Throwable) {
                return null
            }
        val b = Rect()
        for (w in wins) {
            w.getBoundsInScreen(b)
            if (!b.contains(x, y)) continue
            val root = Walker.root(w) ?: continue
            val n = deepest(root, x, y, b, 0) ?: continue
            return Pair(n, w.id)
        }
        return null
    }

    /**
     * Events without a Notification are read as plain text.
     */
    private fun notification(event: AccessibilityEvent) {
        val n = event.parcelableData as? Notification
        if (n == null) {
            joined(event)?.let { Core.speak(it, true, true) }
            return
        }
        val pkg = event.packageName?.toString() ?: ""
        // This app's own call notification is read after a short delay unless it is to be skipped.
        if (pkg == packageName && n.category == Notification.CATEGORY_CALL
            && !Core.flag("own_call_legacy")) {
            // The reader's own call notification is checked for muting twice, now and after 900
            // ms, so a call screen that appears in between still silences it.
            if (OwnCallScreenMute.skipNow(MixMode.ownCallScreenAt, SystemClock.uptimeMillis())) return
            val text = joined(event)
            main.postDelayed({
                if (!OwnCallScreenMute.skipNow(MixMode.ownCallScreenAt, SystemClock.uptimeMillis())) {
                    notificationOf(n, pkg, text)
                }
            }, 900L)
            return
        }
        notificationOf(n, pkg, joined(event))
    }
    /**
     * Passes one notification to Core as package, label, title, text and a progress bit, separated
     * by U+001F. The text is taken from big text, then text, then ticker, then the event fallback.
     * Call notifications are also sent through call 45.
     */
    fun notificationOf(notification: Notification, pkg: String, fallback: String?) {
        if (!notifSummaryLegacy && !notifGroup.accept(pkg,
                (notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0,
                notification.group != null, SystemClock.elapsedRealtime())) return
        val extras = notification.extras
        val title = extras?.getCharSequence("android.title")?.toString() ?: ""
        val body = extras?.getCharSequence("android.bigText") ?: extras?.getCharSequence("android.text")
        val text = body?.toString() ?: notification.tickerText?.toString() ?: fallback ?: ""
        // A failed label lookup is cached as the package name, so it is not retried.
        val label = appNames.getOrPut(pkg) {
            try {
                packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
            } catch (e: Throwable) {
                pkg
            }
        }
        val reply = Core.call(11, System.currentTimeMillis(), 0,
            "$pkg\u001f$label\u001f${withoutSeparator(title)}\u001f${withoutSeparator(text)}\u001f${if (hasProgress(notification)) 1 else 0}")
        if (notification.category == "call") {
            Core.call(45, 0L, 0, "${withoutSeparator(title)}\u001f${withoutSeparator(text)}")
        }
        // The core answers with the entry's id; keep its content intent, oldest dropped past 100.
        val id = reply?.toLongOrNull()
        val contentIntent = notification.contentIntent
        if (id != null && contentIntent != null) {
            intents[id] = contentIntent
            // The map keeps insertion order, so the first key is the oldest entry.
            while (intents.size > 100) intents.remove(intents.keys.first())
        }
    }

    /**
     * Injects a stroke at an OCR item. Legacy mode clamps to the app's display size; otherwise the
     * screenshot point is scaled to the real display. A cancelled stroke is retried once with the
     * same length, and a stroke that could not be dispatched is retried once after 150 ms with a
     * 220 ms stroke.
     */
    internal fun ocrDispatch(x: Float, y: Float, ms: Long, att: Int, retry: Boolean) {
        val m = resources.displayMetrics; val rd = realDisplay()
        val dp = if (OcrFingerGate.legacy)
                    OcrFingerGate.Pt(x.coerceIn(0f, m.widthPixels - 1f),
                    y.coerceIn(0f, m.heightPixels - 1f), 1f, 1f)
                else OcrFingerGate.toGesture(x, y, OcrFingerGate.shotW, OcrFingerGate.shotH,
                    rd.x, rd.y, OcrFingerGate.shotFromWindow)
        val px = dp.x; val py = dp.y
        if (!retry) StallLog.note(
            "ocr tap space: shot ${OcrFingerGate.shotW}x${OcrFingerGate.shotH}" +
            (if (OcrFingerGate.shotFromWindow) " (window)" else "") +
            " real ${rd.x}x${rd.y} app ${m.widthPixels}x${m.heightPixels}" +
            " scale ${"%.3f".format(java.util.Locale.US, dp.sx)},${"%.3f".format(java.util.Locale.US, dp.sy)}")
        val at = SystemClock.uptimeMillis()
        var ok = false
        try {
            val path = Path().apply { moveTo(px, py) }
            ok = dispatchGesture(
                GestureDescription.Builder()
                    .addStroke(GestureDescription.StrokeDescription(path, 0, ms))
                    .build(), object : AccessibilityService.GestureResultCallback() {
                        override fun onCompleted(gestureDescription: GestureDescription?) {
                            StallLog.note("ocr tap #${att + 1} completed at ${px.toInt()},${py.toInt()}" +
                                " after ${SystemClock.uptimeMillis() - at} ms ($ms ms stroke)")
                        }
                        override fun onCancelled(gestureDescription: GestureDescription?) {
                            StallLog.note("ocr tap #${att + 1} cancelled at ${px.toInt()},${py.toInt()}" +
                                " after ${SystemClock.uptimeMillis() - at} ms ($ms ms stroke)")
                            if (!retry) ocrDispatch(x, y, ms, att, true)
                        }
                    }, main)
        } catch (t: Throwable) { StallLog.note("ocr tap threw $t") }
        StallLog.note("ocr tap #${att + 1}${if (retry) " retry" else ""}: item centre $x,$y -> display ${px.toInt()},${py.toInt()} of ${rd.x}x${rd.y}, $ms ms, dispatched=$ok")
        if (!ok && !retry) main.postDelayed({ ocrDispatch(x, y, 220L, att, true) }, 150)
    }

    /** Leaves OCR double-tap mode and lets the item actions resync. */
    fun ocrEnd() { if (!ocrDt) return; ocrDt = false
        // Resynced on main, after ocrDt is already false.
        main.post(Runnable { ItemActions.syncDoubleTap(this) })
    }

    /** Runs an OCR rescan for [job] unless a newer one replaced it; while OCR is busy it retries
     *  every 300 ms, up to 20 times. */
    private fun ocrRescanTry(reason: String, probe: Boolean, job: Int, tries: Int) {
        // With the legacy OCR flag set, rescans do not run at all.
        if (OcrFingerGate.legacy) return
        fx.post {
            // A newer rescan makes this one stale; it returns without touching the OCR state.
            if (!rescanJob.current(job)) return@post
            if (ocr.isBusy) {
                if (Core.flag("ocr101_legacy")) {
                    StallLog.note("ocr rescan: reason=$reason skipped (busy)")
                    return@post
                }
                if (tries == 0) StallLog.note("ocr rescan: reason=$reason waits (busy)")
                // 20 retries 300 ms apart give the 6 s the drop message mentions.
                if (tries < 20) {
                    main.postDelayed({ ocrRescanTry(reason, probe, job, tries + 1) }, 300L)
                } else {
                    StallLog.note("ocr rescan: reason=$reason dropped (busy 6 s)")
                }
                return@post
            }
            // A probe keeps the cached results so the new scan can be compared with them; a full
            // rescan drops them first.
            if (!probe) ocr.invalidate()
            StallLog.note("ocr rescan: reason=$reason" + (if (probe) " (probe)" else ""))
            ocr.rescan = reason
            ocr.probe = probe
            ocr.run(0, 0L, "0 0 100000 100000")
        }
    }

    /** Plays an earcon the engine asked for, as the arbiter decides: 1 drops it, 2 plays it now,
     *  anything else plays it unless an earlier preview already covered it. */
    private fun onEngineEarcon(t: Long, id: Int) {
        val now = System.nanoTime()
        when (EarconArbiter.decide(id, now, earlyAt, earlyK, dtActivateAt, appChangeAt)) {
            1 -> {
                // Dropping engine earcon 2 also forgets the double-tap activation, so it cannot
                // suppress a later earcon.
                if (id == 2) dtActivateAt = 0L
                previewed = false
            }
            2 -> {
                earlyAt = 0L
                previewed = false
                if (!sounds.playMixed(id)) {
                    soundH.post {
                        sounds.stopLast()
                        sounds.play(id)
                    }
                }
            }
            else -> {
                earlyAt = 0L
                // A preview from previewFor stands in for engine earcons with ids up to 1 or
                // 19..22, and only once.
                val covered = previewed && (id <= 1 || id in 19..22)
                previewed = false
                // Fallbacks in order: the mixed player, then queueing the earcon into speech when
                // TtsEarconSlot allows it, then the sound thread.
                if (!covered && !sounds.playMixed(id)
                        && (!TtsEarconSlot.viaTts(t, speechMuted)
                        || !speech.queueEarcon(id, sounds.volumeOf(id)))) {
                    soundH.post { sounds.play(id) }
                }
            }
        }
    }

    /**
     * Android 12+ adds the swipe-and-hold watch on top of gesture. A gesture is consumed here when
     * it is a calibration swipe, a long swipe, a lifted hold or a hold still pending; otherwise it
     * goes on as a normal gesture.
     */
    @TargetApi(30)
    private fun gestureWithHolds(event: AccessibilityGestureEvent): Boolean {
        if (holdsOn && Build.VERSION.SDK_INT >= 31) {
            val seen = try {
                HoldSwipes.inspect(event.motionEvents, resources.displayMetrics.density)
            } catch (e: Throwable) {
                Log.w("FSR-TIC", "hold inspect", e)
                null
            }
            Log.i("FSR-TIC", "hold watch: android gesture ${event.gestureId}, motion events=${seen?.n ?: -1}" +
                ", up=${seen?.hasUp}, hold=${seen?.id}, pending=${seen?.pending}")
            if (seen != null && seen.n == 0) {
                // Gestures keep arriving without motion events: the hold watch cannot work here.
                if (++holdEmpty >= 2 && holdSeen == 0) {
                    Log.w("FSR-TIC", "hold watch: this device sends no motion events with gestures; watch off")
                    holdBroken = true
                    main.post { applyHoldWatch() }
                }
            } else if (seen != null) {
                holdSeen++
            }
            var id = event.gestureId
            if (calibSwipe(event.motionEvents, id)) return true
            // A long swipe becomes id + 1000 (swipe 3 becomes 1003) and runs at once as a hold.
            if (id in 1..16 && seen != null && seen.n > 0 && holdWanted(id)) {
                if (longSwipe(event.motionEvents, id)) {
                    id += 1000
                    Log.i("FSR-TIC", "gesture: swipe-and-hold id=$id (long swipe)")
                    pendingHold = 0
                    runHold(id)
                    return true
                }
            }
            // HoldSwipes already reports lifted holds as ids above 1000, so 1000 is subtracted to
            // check that the base swipe is wanted.
            if (seen != null && seen.id > 0 && holdWanted(seen.id - 1000)) {
                Log.i("FSR-TIC", "gesture: swipe-and-hold id=${seen.id} (lifted)")
                pendingHold = 0
                runHold(seen.id)
                return true
            }
            // The finger is still down: the hold is parked, and touch end in onAccessibilityEvent
            // confirms it after 600 ms of stillness.
            if (seen != null && seen.pending > 0 && holdWanted(seen.pending - 1000)) {
                pendingHold = seen.pending
                pendingMove = seen.lastMove
                return true
            }
        }
        return gesture(event.gestureId)
    }

    /**
     * Copies the event before it leaves the callback, since the read happens later on the walker.
     */
    private fun onSource(event: AccessibilityEvent, purpose: Int) {
        onSourceCopy(copyOf(event), event.windowId, event.eventTime, purpose)
    }

    /** Hands the copied event to the walker, through a pooled task when one is free. */
    private fun onSourceCopy(copy: AccessibilityEvent, win: Int, t: Long, purpose: Int) {
        // When all 64 pooled tasks are busy, a lambda is posted instead, so no event is lost.
        val task = tasks.take()
        if (task == null) {
            walker.post { readSource(copy, win, t, purpose) }
            return
        }
        task.set(copy, win, t, purpose)
        walker.post(task)
    }

    /**
     * Empty regions switch both pass-through kinds off on the default display. Below Android 11
     * the calls do not exist, so nothing is done.
     */
    private fun passRegionClear() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            setGestureDetectionPassthroughRegion(Display.DEFAULT_DISPLAY, Region())
            setTouchExplorationPassthroughRegion(Display.DEFAULT_DISPLAY, Region())
        } catch (e: Throwable) { StallLog.note("pass-through: item area clear threw $e") }
    }

    /** Passes touches in the given rectangle through to the app; on failure clears both
     *  regions so the whole screen behaves alike. */
    @TargetApi(Build.VERSION_CODES.R)
    private fun passRegionSet(rect: IntArray): Boolean = try {
        // The array holds left, top, right, bottom in display pixels.
        val region = Region(rect[0], rect[1], rect[2], rect[3])
        setTouchExplorationPassthroughRegion(Display.DEFAULT_DISPLAY, region)
        setGestureDetectionPassthroughRegion(Display.DEFAULT_DISPLAY, region)
        true
    } catch (e: Throwable) {
        StallLog.note("pass-through: item area failed ($e) -> whole screen")
        passRegionClear()
        false
    }

    /** Remembers a package for pass-through between sessions, or forgets it. */
    internal fun passRemember(pkg: String, on: Boolean) {
        // "?" is fgPkg's answer when no package was found, so it is never stored.
        if (pkg == "?") return
        // add and remove report whether the set changed, so prefs are written only on a real
        // change.
        val changed = if (on) passPkgs.add(pkg) else passPkgs.remove(pkg)
        if (changed) {
            try { getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString("pass", passPkgs.joinToString(",")).apply() } catch (_: Throwable) {}
            StallLog.note("pass-through: ${if (on) "remembered" else "forgotten"} for $pkg")
        }
    }
    /**
     * Builds the display rectangle around a tap. The scale of one screenshot pixel converts the
     * half-size of the OCR box under the point (within 12 px) to display pixels, and with no shown
     * items a zero half-size is used. Any failure returns null.
     */
    private fun passTargetFor(x: Float, y: Float, gestureX: Float, gestureY: Float): IntArray? {
        var target: IntArray? = null
        try {
            val display = realDisplay()
            val fix = OcrFingerGate
            val pt = fix.toGesture(1.0f, 1.0f, fix.shotW, fix.shotH, display.x, display.y, fix.shotFromWindow)
            val shown = ocr.shownItems()
            val half = if (shown != null) {
                val boxes = shown.first
                OcrItemRegion.halfSize(boxes, OcrBoundedPass.itemAt(boxes, x.toInt(), y.toInt(), 12))
            } else {
                null
            }
            target = OcrItemRegion.region(
                gestureX, gestureY,
                (half?.first ?: 0.0f) * pt.sx,
                (half?.second ?: 0.0f) * pt.sy,
                display.x, display.y
            )
        } catch (_: Throwable) {
        }
        return target
    }

    /**
     * The auto-OCR check always restarts. On fx, keyboard packages and repeats are not reported as
     * app changes, while the lock state is refreshed every time.
     */
    private fun pkgChanged(pkg: CharSequence?) {
        main.post { autoOcrSchedule() }
        fx.post {
            if (pkg != null && pkg != lastPkg && !isIme(pkg)) {
                lastPkg = pkg
                StallLog.setPkg(pkg)
                Core.setState(8, 0, pkg.toString())
            }
            device.refreshLock()
        }
    }

    /**
     * A negative id starts practice and an empty name stops it. Any other name is a detected
     * gesture: it is spoken with its source and shown with diagnostics, and the overlay opens if
     * it was closed.
     */
    private fun practiceAsk(at: Long, name: String) {
        if (at < 0L) {
            practicing = true
            setPracticeKeyFilter(true)
            applyHoldWatch()
            val status = engineStatus()
            Log.i("FSR-TIC", "practice start: " + status)
            Core.speak(status, true, false)
            val banner = getString(R.string.practice_banner, getString(R.string.practice_on) + "\n" + status)
            val exitLabel = getString(R.string.practice_exit)
            Overlay.practiceShow(this, banner, exitLabel) { exitPractice() }
        } else if (name.isEmpty()) {
            practicing = false
            setPracticeKeyFilter(false)
            applyHoldWatch()
            Overlay.practiceHide()
        } else {
            val labelRes = MainActivity.GESTURE_LABELS[name]
            val label = if (labelRes != null) getString(labelRes) else name
            val src = getString(if (lastSrc == 1) R.string.eng_src_own else R.string.eng_src_system)
            var spoken = getString(R.string.practice_detected, label) + " " + src
            // The swipe length is added only when hold_pct_say is on and the swipe was measured
            // less than 1.5 s ago; it is then spoken only once.
            if (Core.flag("hold_pct_say") && lastSwipePct >= 0
                && SystemClock.uptimeMillis() - lastSwipePctAt < 1500L
            ) {
                spoken = spoken + " " + getString(R.string.practice_mm, lastSwipePct)
                lastSwipePct = -1
            }
            val shown = spoken + "\n" + practiceDiag()
            val via = if (lastSrc == 1) "own" else "system"
            val diag = practiceDiag()
            Log.i("FSR-TIC", "practice: " + name + " via " + via + "; " + diag)
            if (!Overlay.practiceVisible()) {
                practicing = true
                setPracticeKeyFilter(true)
                val banner = getString(R.string.practice_banner, shown)
                val exitLabel = getString(R.string.practice_exit)
                Overlay.practiceShow(this, banner, exitLabel) { exitPractice() }
            } else {
                val banner = getString(R.string.practice_banner, shown)
                Overlay.practiceUpdate(banner)
            }
            speech.speak(spoken, true, 0, 0, 0)
        }
    }

    /**
     * Reports which recognizer was used, the own recognizer's last touch-down point and the screen
     * size.
     */
    private fun practiceDiag(): String {
        val src = getString(if (lastSrc == 1) R.string.eng_src_own else R.string.eng_src_system)
        return getString(
            R.string.practice_diag,
            src,
            OwnGestures.downX,
            OwnGestures.downY,
            screenW,
            screenH
        )
    }

    private fun practiceNow(): Boolean {
        return practicing || Core.hot(1, false)
    }

    /**
     * Reads the reader's sound extra from the node that is getting focus. A value plays once as a
     * preview. A key that is present without a usable value still marks previewed, with no sound.
     */
    private fun previewFor(id: Long) {
        previewed = false
        val info = node(id) ?: return
        var extras: Bundle? = null
        try {
            extras = info.extras
        } catch (_: Throwable) {
        }
        if (extras == null) {
            return
        }
        if (extras.isEmpty) {
            return
        }
        val snd = extras.getInt("com.bralavan.screenreader.snd", -1)
        if (snd == -1) {
            if (extras.containsKey("com.bralavan.screenreader.snd")) {
                previewed = true
            }
            return
        }
        previewed = true
        sounds.previewOnce(snd)
    }

    /**
     * Plays a pitched tone for progress changes. Events with an item count give the percentage
     * directly (item 4 of 10 is pct(4, 0, 10)), and reaching the last item also plays 53. Events
     * without one read the source's range on fx, at most every 200 ms.
     */
    private fun progress(event: AccessibilityEvent) {
        // window id in the high half, class name hash in the low half
        val key = (event.windowId.toLong() shl 32) or
            ((event.className?.hashCode() ?: 0).toLong() and 0xffffffffL)
        val now = SystemClock.uptimeMillis()
        if (event.itemCount > 0 && event.currentItemIndex >= 0) {
            val level = progressTone.onProgress(
                key,
                ProgressTone.pct(event.currentItemIndex.toFloat(), 0.0f, event.itemCount.toFloat()),
                now
            )
            if (level > 0.0f) {
                sounds.playAt(36, level)
            }
            if (level > 0.0f && event.currentItemIndex + 1 >= event.itemCount) {
                sounds.event(53)
            }
            return
        }
        if (now - progressReadAt < 200L) {
            return
        }
        progressReadAt = now
        val copy = copyOf(event)
        fx.post {
            var range: AccessibilityNodeInfo.RangeInfo? = null
            try {
                val source = copy.source
                if (source != null) {
                    range = source.rangeInfo
                }
            } catch (_: Throwable) {
            }
            if (range != null) {
                val level = progressTone.onProgress(
                    key,
                    ProgressTone.pct(range.current, range.min, range.max),
                    SystemClock.uptimeMillis()
                )
                if (level > 0.0f) {
                    sounds.playAt(36, level)
                }
            }
        }
    }

    /**
     * True when the same package and title reported progress less than 15 s earlier; the caller
     * then skips notification earcon 59. Without progress, or with dup33_legacy set, it is always
     * false.
     */
    private fun progressTick(pkg: String, notification: Notification): Boolean {
        val hasProgress = hasProgress(notification)
        var repeated = false
        if (hasProgress && !Core.flag("dup33_legacy")) {
            val title = notification.extras?.getCharSequence("android.title")?.toString() ?: ""
            val key = pkg + "\u001f" + title
            val now = SystemClock.uptimeMillis()
            val previous = progressSeen.put(key, now)
            if (progressSeen.size > 32) {
                progressSeen.entries.removeAll { now - it.value >= 15000L }
            }
            if (previous != null && now - previous < 15000L) {
                repeated = true
            }
        }
        return repeated
    }

    /**
     * Reads an event's source node on the walker. Content-only reads (negative mode) during a
     * burst are queued for drainDeferred; otherwise they report the node's hash to Core. Other
     * modes walk the node into the window's table and send it with that mode.
     */
    private fun readSource(event: AccessibilityEvent, windowId: Int, at: Long, sendMode: Int) {
        if (sendMode < 0 && bursting()) {
            deferredSrc.addLast(Triple(event, windowId, at))
            // Over 32 queued, the oldest are dropped; before Android 11 they are recycled, since
            // those copies came from obtain.
            while (deferredSrc.size > 32) {
                val dropped = deferredSrc.pollFirst()
                if (Build.VERSION.SDK_INT < 30 && dropped != null) {
                    try {
                        dropped.first?.recycle()
                    } catch (_: Throwable) {
                    }
                }
            }
            scheduleDeferred()
            return
        }
        var info: AccessibilityNodeInfo? = null
        try {
            info = event.source
        } catch (_: Throwable) {
        }
        if (Build.VERSION.SDK_INT < 30) {
            try {
                // Before Android 11 the copy is recycled right after its source is read, so it
                // must not be touched after this.
                event.recycle()
            } catch (_: Throwable) {
            }
        }
        if (info == null) {
            return
        }
        if (sendMode < 0) {
            Core.content(windowId, info.hashCode(), at)
            return
        }
        w.reset()
        w.add(info, 0, handles.getOrPut(windowId), windowId)
        w.send(sendMode, windowId, false)
    }

    /**
     * Builds everything the handlers need, in order: Core and strings; logs (only once the user is
     * unlocked); threads; speech and sound; actions and OCR; receivers. Core.effects and instance
     * are set only after these exist, so Core effects never reach half-built helpers. It ends with
     * settings migrations and a reset of the gesture flags.
     */
    fun readerStart0() {
        Core.load(this)
        App.pushStrings(this)
        if (userUnlocked()) {
            StallLog.init(this)
            PerfLog.init(this)
        }
        val walkerT = HandlerThread("fsr-walker", Process.THREAD_PRIORITY_URGENT_DISPLAY)
        walkerT.start()
        walkerThread = walkerT
        walker = Handler(walkerThread.getLooper())
        val fxT = HandlerThread("fsr-fx", Process.THREAD_PRIORITY_DISPLAY)
        fxT.start()
        fxThread = fxT
        fx = Handler(fxThread.getLooper())
        focus = FocusMover(ReaderStartNode(this))
        val sp = Speech(this)
        sp.init()
        sp.applyInproc()
        applyEarlySpeak()
        applyGestureBurst()
        speech = sp
        val alive = MediaKeepAlive()
        alive.update(this)
        keepAlive = alive
        sounds = Sounds(this, true)
        // Earcon files loaded by Sounds are handed to speech, so earcons can also be queued inside
        // speech.
        sounds.onEarcons = { files: Array<File?> ->
            speech.setEarcons(files)
        }
        val watch = MicWatch(this, main) { muted ->
            this@ReaderService.speech.muted = muted
            if (muted) {
                try {
                    this@ReaderService.speech.stopNow()
                } catch (_: Throwable) {
                }
            }
        }
        watch.sync()
        mic = watch
        applyProgress()
        // Sound setup runs on the sound thread rather than on this one.
        soundH.post {
            sounds.init()
        }
        actions = Actions(this, this)
        ocr = Ocr(this)
        CurtainAndClipboard.start(this)
        // Registered once per object and protected by the DUMP permission. A speechlog extra
        // toggles the speech log, a positive gesture extra replays that gesture id, and anything
        // else starts a test OCR run.
        if (!dbgRegistered) {
            try {
                dbgRegistered = true
                val dbg = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, i: Intent) {
                        if (i.hasExtra("speechlog")) {
                            this@ReaderService.speechLog = i.getBooleanExtra("speechlog", false)
                            Log.i("FSR.Debug", "speech log " + this@ReaderService.speechLog)
                            return
                        }
                        val gest = i.getIntExtra("gesture", 0)
                        if (gest > 0) {
                            Log.i("FSR.Debug", "debug gesture " + gest)
                            this@ReaderService.gesture(gest)
                            return
                        }
                        this@ReaderService.ocr.setTestPending(true)
                        this@ReaderService.ocr.run(0, 0L, "0 0 100000 100000")
                    }
                }
                if (Build.VERSION.SDK_INT >= 33) registerReceiver(dbg, IntentFilter("com.bralavan.screenreader.DEBUG_OCR"), "android.permission.DUMP", null, Context.RECEIVER_EXPORTED)
                else registerReceiver(dbg, IntentFilter("com.bralavan.screenreader.DEBUG_OCR"), "android.permission.DUMP", null)
            } catch (_: Throwable) {
            }
        }
        val ds = DeviceState(this)
        ds.start()
        device = ds
        vibrator = getSystemService(Vibrator::class.java)
        // Core gets the screen size before effects are linked, so early effects already see
        // correct bounds.
        pushScreen()
        Core.effects = this
        instance = this
        val screenFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
        screenFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED)
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(screen, screenFilter, Context.RECEIVER_NOT_EXPORTED)
        else
            registerReceiver(screen, screenFilter)
        walker.post {
            QueueProbe.runStep("start")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) QueueProbe.warmup()
        }
        main.postDelayed({ QueueProbe.watchdog() }, 3000L)
        // one-time settings migrations, newest first so older steps are skipped
        if (Core.get("hold66_migrated") != "1") {
            Core.set("hold65_migrated", "1")
            Core.set("hold64_migrated", "1")
            Core.set("hold63_migrated", "1")
            Core.set("hold_min_mm", SwipeLength.DEFAULT_LIMIT_MM.toString())
            Core.set("hold66_migrated", "1")
        }
        if (Core.get("hold65_migrated") != "1") {
            Core.set("hold64_migrated", "1")
            Core.set("hold63_migrated", "1")
            Core.set("hold_min_mm", SwipeLength.DEFAULT_LIMIT_MM.toString())
            Core.set("hold65_migrated", "1")
        }
        if (Core.get("hold64_migrated") != "1") {
            Core.set("hold63_migrated", "1")
            Core.set("hold_min_mm", SwipeLength.DEFAULT_LIMIT_MM.toString())
            Core.set("hold64_migrated", "1")
        }
        if (Core.get("hold63_migrated") != "1") {
            // A saved hold_mid_mm of 60 or more is kept as the hold threshold; smaller or missing
            // values give the default.
            val legacy = Core.get("hold_mid_mm").toIntOrNull()
            Core.set("hold_min_mm", if (legacy != null && legacy >= 60) legacy.toString() else SwipeLength.DEFAULT_LIMIT_MM.toString())
            Core.set("hold63_migrated", "1")
        }
        // The gesture blocks are checked newest first as well; whichever runs, own_gestures ends
        // up off except in the gest57 step.
        if (Core.get("gest58_migrated") != "1") {
            Core.set("gest57_migrated", "1")
            Core.set("gest56_migrated", "1")
            Core.set("gest50_migrated", "1")
            Core.setFlag("own_gestures", false)
            Core.set("gest58_migrated", "1")
        }
        if (Core.get("gest57_migrated") != "1") {
            Core.set("gest56_migrated", "1")
            Core.set("gest50_migrated", "1")
            Core.setFlag("own_gestures", true)
            Core.set("gest57_migrated", "1")
        }
        if (Core.get("gest56_migrated") != "1") {
            Core.setFlag("own_gestures", false)
            Core.set("gest56_migrated", "1")
            Core.set("gest50_migrated", "1")
        }
        if (Core.get("gest50_migrated") != "1") {
            Core.setFlag("own_gestures", false)
            Core.set("gest50_migrated", "1")
        }
        if (Core.get("duck77_migrated") != "1") {
            Core.setFlag("speech_duck", false)
            Core.set("duck77_migrated", "1")
        }
        // Read after the migrations, so speech starts muted or not as last stored.
        speechMuted = Core.flag("speech_muted")
        if (Core.get("wrap77_migrated") != "1") {
            Core.setFlag("nav_wrap", true)
            Core.set("wrap77_migrated", "1")
        }
        // Quadruple-tap gestures are reset and their actions emptied once; a failure on one name
        // does not stop the others.
        if (Core.get("gest76_migrated") != "1") {
            Core.setFlag("own_gestures", false)
            for (g in QuadTaps.QUAD_NAMES) {
                try {
                    Core.resetGesture(g)
                    Core.setGestureActions(g, "[]")
                } catch (_: Throwable) {
                }
            }
            Core.set("gest76_migrated", "1")
        }
        // reapply the gesture flags of the service info at runtime
        try {
            // Service info flags are always read, changed and written back under MixMode.infoLock,
            // so two changes cannot overwrite each other.
            synchronized(MixMode.infoLock) {
                val si = getServiceInfo()
                if (si != null) {
                    // multi-finger gestures and touch exploration on, motion events off
                    si.flags = (si.flags or 0x1004) and 0x4000.inv()
                    if (Build.VERSION.SDK_INT >= 34) ServiceInfoApi34.disableMotionEvents(si)
                    setServiceInfo(si)
                    StallLog.note("gestures: Android detection, multi-finger on, motion events off, flags=" + si.flags)
                }
            }
        } catch (t: Throwable) {
            StallLog.note("gestures: flag reset failed: $t")
        }
        // Own gestures are applied before the hold watch because the hold watch stays off while
        // the own recognizer is active.
        applyOwnGestures()
        applyHoldWatch()
        main.postDelayed(keepWarm, 15000L)
    }

    /**
     * Physical display size used to map screenshot pixels: maximum window bounds on Android 11+,
     * the real size before that, and app metrics if both fail.
     */
    private fun realDisplay(): Point =
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
                    .let { Point(it.width(), it.height()) }
            } else {
                Point().also { getSystemService(WindowManager::class.java)!!.defaultDisplay.getRealSize(it) }
            }
        } catch (_: Throwable) {
            Point(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        }

    // Walks window win (only the subtree at root when root is nonzero). False when the walk was cut short.
    fun refresh(win: Int, root: Int): Boolean {
        // Every walk is bracketed by StallLog, even when refresh0 throws.
        StallLog.walkStart()
        try { return refresh0(win, root) } finally { StallLog.walkEnd() }
    }

    /**
     * A non-zero root first refreshes just that node and walks up to 3000 nodes below it. If the
     * node is unknown or refresh fails, the whole window is walked into a new table of up to 6000
     * nodes. The new table replaces the old one only after a walk that was not aborted, so a
     * cut-off walk never leaves a half table behind.
     */
    private fun refresh0(win: Int, root: Int): Boolean {
        val t0 = SystemClock.uptimeMillis()
        if (root != 0) {
            val n = node((win.toLong() shl 32) or (root.toLong() and 0xFFFFFFFFL))
            if (n != null) {
                val ok = try { n.refresh() } catch (_: Throwable) { false }
                if (ok) {
                    w.walk(n, win, handles.getOrPut(win), cap = 3000)
                    w.send(0, win, fen = false)
                    if (Timing.ON) {
                        Log.d("fsr-timing", "subtree $win/$root: ${w.count} nodes in ${SystemClock.uptimeMillis() - t0} ms")
                    }
                    return true
                }
            }
        }
        val r = rootOf(win) ?: return true
        val fresh = NodeTable(1024)
        val gen = navGen.get()
        // A window not in the table yet walks without navGen; unless the legacy
        // flag is set, that first walk also gets a 150 ms base.
        val firstWalk = handles.get(win) == null
        val fastEligible = firstWalk && !Core.flag("walk_cap_legacy")
        // A window's first walk cannot be aborted by navigation, and unless walk_cap_legacy is set
        // it gets a 150 ms time base.
        val aborted = !w.walk(r, win, fresh, cap = 6000,
            myGen = if (firstWalk) null else navGen,
            gen = gen, maxMs = if (fastEligible) 150L else 0L)
        if (aborted) return false
        handles.replace(win, fresh)
        w.send(0, win, fen = true)
        StallLog.walk(w.count, SystemClock.uptimeMillis() - t0, full = true)
        // A walk that hit the node cap queues another full refresh of the same window.
        if (w.capped) { PerfLog.walkCapped(); requestRefresh(win, 0) }
        if (Timing.ON) {
            Log.d("fsr-timing", "window $win: ${w.count} nodes in ${SystemClock.uptimeMillis() - t0} ms")
        }
        return true
    }

    /**
     * Subtree refreshes are put off during a navigation burst and otherwise posted at once. Full
     * refreshes go through fullQueued, so a window is queued only once.
     */
    private fun requestRefresh(win: Int, root: Int) {
        if (root != 0) {
            if (bursting()) {
                deferredSub.add((win.toLong() shl 32) or (root.toLong() and 0xFFFFFFFFL))
                scheduleDeferred()
            } else {
                walker.post { refresh(win, root) }
            }
            return
        }
        if (fullQueued.add(win)) walker.post { fullRefresh(win) }
    }

    /**
     * Looks the window up in the window list, falling back to the active window's root when the
     * ids match; errors give null.
     */
    private fun rootOf(win: Int): AccessibilityNodeInfo? = try {
        windows.firstOrNull { it.id == win }?.let { Walker.root(it) }
            ?: rootInActiveWindow?.takeIf { it.windowId == win }
    } catch (_: Throwable) { null }

    /**
     * Runs a swipe-and-hold id (above 1000) like gesture does, but without practice, burst or
     * double-tap handling.
     */
    internal fun runHold(gid: Int) {
        if (!Core.ready) return
        markSource(0)
        speech.stopNow()
        val early = earlySpeak(gid)
        PerfLog.gesture(gid)
        StallLog.gid = gid
        onNav(gid.toLong())
        if (early != 0L) StallLog.spokeEarly(early)
        device.tickTime()
        Core.gesture(gid)
        PerfLog.gestureRecognized()
    }

    private fun scheduleDeferred() {
        if (deferredPosted.compareAndSet(false, true)) {
            walker.postDelayed(drainDeferred, 250)
        }
    }

    /**
     * Tries the old forward or backward scroll, then the newer down or up action. If both fail,
     * Core hears result 0 at once. On success the subtree is re-read at each poll time, and the
     * final read at 800 ms reports 1.
     */
    internal fun scroll(id: Long, direction: Int) {
        val n = node(id)
        var ok = false
        if (n != null) {
            val legacy = if (direction > 0) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
            else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
            ok = try { n.performAction(legacy) } catch (_: Throwable) { false }
            if (!ok) {
                val a = if (direction > 0) AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN
                else AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP
                ok = try { n.performAction(a.id) } catch (_: Throwable) { false }
            }
        }
        if (!ok) {
            Core.call(18, id, 0)
            return
        }
        // While scrollsOut is above zero, bursting is false, so content reads during the scroll
        // are not deferred.
        StallLog.scrollsOut++
        val win = (id shr 32).toInt()
        val root = id.toInt()
        val t0 = SystemClock.uptimeMillis()
        for (d in SCROLL_POLL_MS) {
            // Each poll time jumps to the front of the walker queue so the re-read is not stuck
            // behind older work.
            walker.postAtTime({ walker.postAtFrontOfQueue { refresh(win, root) } }, t0 + d)
        }
        walker.postDelayed({
            refresh((id shr 32).toInt(), id.toInt())
            StallLog.scrollsOut = (StallLog.scrollsOut - 1).coerceAtLeast(0)
            Core.call(18, id, 1)
        }, 800)
    }

    fun sendWindows() {
        val wins = try { windows!! } catch (_: Throwable) { emptyList() }
        // Nine ints per window: id, type, layer, active, focused, then the bounds.
        val ints = IntArray(wins.size * 9)
        // Titles are joined by U+001E, one per window in the same order as the int records.
        val titles = StringBuilder()
        val rect = Rect()
        wins.forEachIndexed { i, w ->
            w.getBoundsInScreen(rect)
            val o = i * 9
            ints[o] = w.id
            ints[o + 1] = w.type
            ints[o + 2] = w.layer
            ints[o + 3] = if (w.isActive) 1 else 0
            ints[o + 4] = if (w.isFocused) 1 else 0
            ints[o + 5] = rect.left
            ints[o + 6] = rect.top
            ints[o + 7] = rect.right
            ints[o + 8] = rect.bottom
            if (i > 0) titles.append('\u001e')
            w.title?.let { titles.append(it) }
        }
        val inputShown = wins.any { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
        if (inputShown != imeShown) {
            // The keyboard earcon (86 shown, 87 hidden) plays only on a change after the first
            // observation.
            if (imeKnown) sounds.event(if (inputShown) 86 else 87)
            imeShown = inputShown
            imeKnown = true
        }
        // Handle tables of windows no longer listed are dropped before Core hears the new list.
        handles.retain(wins.map { it.id }.toSet())
        Core.windows(ints, titles.toString())
    }

    /**
     * Repeated calls with the same state do nothing. Turning it on starts the watch after 1 s
     * unless the watch already runs or the legacy OCR flag is set.
     */
    private fun setGameMode(on: Boolean, why: String) {
        if (gameMode == on) return
        gameMode = on
        StallLog.note("ocr watch: game mode ${if (on) "on" else "off"} ($why)")
        if (on && !watching && !OcrFingerGate.legacy) {
            watching = true
            main.removeCallbacks(watchRun)
            main.postDelayed(watchRun, 1000L)
        }
    }

    // Flag 0x20 (FLAG_REQUEST_FILTER_KEY_EVENTS) lets this service receive typed keys.
    private fun setPracticeKeyFilter(on: Boolean) {
        try {
            // Taken under the same lock as every other flag change here.
            synchronized(MixMode.infoLock) {
                val i = serviceInfo ?: return
                val flag = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                i.flags = i.flags or flag
                serviceInfo = i
            }
        } catch (_: Throwable) {}
    }

    /**
     * keepAlive always stops. The rest runs only while this object is instance, and instance is
     * cleared early so keepWarm stops reposting. The exit earcon 33 plays before the sound player
     * is released 700 ms later.
     */
    private fun stop() {
        try { keepAlive?.stop() } catch (_: Throwable) {}
        if (instance !== this) return
        try { CurtainAndClipboard.stop(this) } catch (_: Throwable) {}

        try { PerfLog.killed(); PerfLog.shutdown() } catch (_: Throwable) {}
        instance = null
        if (Build.VERSION.SDK_INT >= 34) try { (own as OwnGestures?)?.stop() } catch (_: Throwable) {}
        own = null
        Core.effects = null
        try { mic?.stop() } catch (_: Throwable) {}
        mic = null
        soundThread.quitSafely()
        // Tells readerStart to make a new sound thread next time.
        soundQuit = true
        try { unregisterReceiver(screen) } catch (_: Throwable) {}
        try { device.stop() } catch (_: Throwable) {}
        try { ocr.shutdown() } catch (_: Throwable) {}
        try { speech.shutdown() } catch (_: Throwable) {}
        try {
            val snd = sounds
            snd.event(33)
            main.postDelayed({ try { snd.release() } catch (_: Throwable) {} }, 700)
        } catch (_: Throwable) {}
        try { walkerThread.quitSafely() } catch (_: Throwable) {}
        try { fxThread.quitSafely() } catch (_: Throwable) {}
        try { if (::focus.isInitialized) focus.quit() } catch (_: Throwable) {}
    }

    // Taps an OCR result, mapping its screenshot position to display coordinates.
    // When nothing was dispatched, gen runs after 50 ms.
    private fun styleDispatch(shotX: Float, shotY: Float, style: OcrTapStyles.Style,
                              bit: Int, gen: () -> Unit) {
        // The result of the tap is judged by the callback. When nothing could be dispatched, gen
        // runs after 50 ms, so the next step still happens.
        val display = realDisplay()
        val fix = OcrFingerGate
        val t = fix.toGesture(
            shotX, shotY,
            fix.shotW, fix.shotH, display.x, display.y, fix.shotFromWindow)
        val sx = t.x
        val sy = t.y
        StallLog.note("ocr tap space: shot ${fix.shotW}x${fix.shotH}" +
            "${if (fix.shotFromWindow) " (window)" else ""}" +
            " real ${display.x}x${display.y} scale " +
            "%.3f,%.3f".format(Locale.US, t.sx, t.sy))
        val cb = StyleTapCallback(bit, style, sx, sy, SystemClock.uptimeMillis(), gen)
        val dispatched = try {
            val strokes = OcrTapStyles.strokes(style)
            // MOVE dispatches the first stroke as a continuing line, and StyleMoveCallback carries
            // the rest. Other styles place all their strokes at the same point with their own
            // start offsets.
            if (style == OcrTapStyles.Style.MOVE) {
                val s1 = strokes[0]
                val path = Path().apply { moveTo(sx, sy); lineTo(sx + s1.dx, sy + s1.dy) }
                val endpoint = GestureDescription.StrokeDescription(path, 0, s1.dur, true)
                val g = GestureDescription.Builder().addStroke(endpoint).build()
                dispatchGesture(g, StyleMoveCallback(endpoint, strokes, gen, this, cb, sx, s1, sy, bit), main)
            } else {
                val b = GestureDescription.Builder()
                for (s in strokes) b.addStroke(
                    GestureDescription.StrokeDescription(Path().apply { moveTo(sx, sy) }, s.start, s.dur))
                dispatchGesture(b.build(), cb, main)
            }
        } catch (e: Throwable) { StallLog.note("ocr tap threw $e"); false }
        StallLog.note("ocr tap #${bit + 1} style ${style.tag}: item centre $shotX,$shotY -> " +
            "display ${sx.toInt()},${sy.toInt()} of ${display.x}x${display.y}, " +
            "dispatched=$dispatched")
        if (!dispatched) main.postDelayed({ gen() }, 50)
    }

    // Finger travel of a one-finger swipe in millimetres, or null when the motion
    // data does not run from touch down to touch up with a single pointer.
    private fun swipeMm(data: List<MotionEvent>, gid: Int): Float? {
        // At least three events running from down to up with one pointer are needed; anything else
        // is treated as a normal swipe.
        if (data.size < 3 || data.first().actionMasked != MotionEvent.ACTION_DOWN
            || data.last().actionMasked != MotionEvent.ACTION_UP) {
            Log.i("FSR-TIC", "hold watch: swipe $gid incomplete motion data (${data.size} events) -> normal"); return null
        }
        if (data.any { it.pointerCount != 1 }) {
            Log.i("FSR-TIC", "hold watch: swipe $gid incomplete motion data (${data.size} events) -> normal"); return null
        }
        val xs = ArrayList<Float>(); val ys = ArrayList<Float>()
        for (e in data) {
            // Batched historical samples are included, so the whole path is measured, not just
            // event endpoints.
            for (h in 0 until e.historySize) { xs.add(e.getHistoricalX(h)); ys.add(e.getHistoricalY(h)) }
            xs.add(e.x); ys.add(e.y)
        }
        val dm = resources.displayMetrics
        return SwipeLength.mm(gid, xs.toFloatArray(), ys.toFloatArray(), dm.xdpi, dm.ydpi)
    }
    /**
     * One step of tap job g: waits until no finger is down (polling every 30 ms when touchWait is
     * negative), taps with style order[i], and 600 ms later probes the screen. If the screen did
     * not change and styles remain, it recurses with i + 1; a busy probe result (null) ends the
     * chain.
     */
    internal fun tapWhenFree(
        g: Int, x: Float, y: Float, n: Int, pkg: String,
        order: List<OcrTapStyles.Style>, i: Int, asked: Long
    ) {
        if (!tapJob.current(g)) {
            return
        }
        val touchWait = OcrTapStyles.touchWait(SystemClock.uptimeMillis(), touchStartAt, touchEndAt, asked)
        if (touchWait != 0L) {
            main.postDelayed(
                { tapWhenFree(g, x, y, n, pkg, order, i, asked) },
                if (touchWait < 0L) 30L else touchWait
            )
            return
        }
        if (i == 0) {
            // accessibility overlays currently on screen, -1 when the window list can't be read
            val overlays = try {
                windows.count { it.type == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY }
            } catch (e: Throwable) {
                -1
            }
            val sinceTouch = SystemClock.uptimeMillis() - touchEndAt
            val waited = SystemClock.uptimeMillis() - asked
            val styles = order.joinToString(">") { it.name }
            StallLog.note(
                "ocr tap: his touch ended $sinceTouch ms ago (waited $waited ms), overlay windows=$overlays, styles $styles"
            )
        }
        // The chain starts at i = 0; order is assumed non-empty.
        val st = order[i]
        styleDispatch(x, y, st, n) {
            main.postDelayed({
                if (!tapJob.current(g)) {
                    return@postDelayed
                }
                verifyTap(g, 0) { changed ->
                    // the tap did not change the screen: try the next style
                    if (changed == false && i + 1 < order.size) {
                        tapWhenFree(g, x, y, n, pkg, order, i + 1, asked)
                    }
                }
            }, 600L)
        }
    }

    /**
     * Locked only when UserManager exists and says so; any error counts as unlocked, so logs
     * start.
     */
    private fun userUnlocked(): Boolean {
        var unlocked = true
        try {
            val users = getSystemService(UserManager::class.java)
            unlocked = !(users != null && !users.isUserUnlocked)
        } catch (e: Throwable) {
        }
        return unlocked
    }

    /**
     * Waits up to 8 × 250 ms for OCR to be free, then answers null. Otherwise it runs a probe, and
     * OCR hands the changed result to done through probeDone.
     */
    private fun verifyTap(g: Int, tries: Int, done: (Boolean?) -> Unit) {
        fx.post {
            if (!tapJob.current(g)) {
                return@post
            }
            if (ocr.isBusy) {
                if (tries < 8) {
                    main.postDelayed({ verifyTap(g, tries + 1, done) }, 250L)
                } else {
                    main.post { done(null) }
                }
                return@post
            }
            ocr.probeDone = done
            StallLog.note("ocr rescan: reason=tap (probe)")
            ocr.rescan = "tap"
            ocr.probe = true
            ocr.run(0, 0L, "0 0 100000 100000")
        }
    }

    /**
     * 1024 and 2048 are the framework's next and previous HTML element actions. kind picks the
     * element name from HTML and is clamped into range. When the node is gone or refuses,
     * Core.call(1) is told with the kind.
     */
    private fun webNav(nodeId: Long, dir: Int, kind: Int) {
        val info = node(nodeId)
        val args = Bundle()
        args.putString("ACTION_ARGUMENT_HTML_ELEMENT_STRING", HTML[kind.coerceIn(0, HTML.size - 1)])
        var moved = false
        if (info != null) {
            val action = if (dir > 0) 1024 else 2048
            try {
                moved = info.performAction(action, args)
            } catch (e: Throwable) {
            }
        }
        if (!moved) {
            Core.call(1, 0L, kind)
        }
    }

    /**
     * Null when the system throws or has no active window.
     */
    fun activeRoot(): AccessibilityNodeInfo? {
        var info: AccessibilityNodeInfo? = null
        try {
            info = rootInActiveWindow
        } catch (e: Throwable) {
        }
        return info
    }

    fun applyEarlySpeak() {
        // Any value other than "0" keeps early speech on.
        earlySpeakOn = Core.get("early_speak") != "0"
    }

    fun applyGestureBurst() {
        burstLegacy = Core.flag("gesture_burst_legacy")
    }

    /**
     * Works only on Android 12+ once Core is ready. It collects ids whose SR_1_<NAME>_HOLD has
     * actions, so SR_1_SWIPE_LEFT_HOLD gives 3. The watch is on when it is not broken, the own
     * recognizer is not active, and practice runs or some hold is assigned. Service info is
     * written only when the state changes.
     */
    fun applyHoldWatch() {
        if (Build.VERSION.SDK_INT >= 31 && Core.ready) {
            val ids: Set<Int> = try {
                val names = Core.gestureNames().split('\n').toSet()
                HOLD_NAMES.indices.filter { idx ->
                    val key = "SR_1_" + HOLD_NAMES[idx] + "_HOLD"
                    if (names.contains(key)) {
                        val acts = Core.gestureActions(key)
                        !acts.isBlank() && acts != "[]"
                    } else {
                        false
                    }
                }.map { it + 1 }.toSet()
            } catch (e: Throwable) {
                emptySet()
            }
            holdAssignedIds = ids
            var on = false
            if (!holdBroken) {
                val current = own as OwnGestures?
                if ((current == null || !current.active) && (practiceNow() || holdAssignedIds.isNotEmpty())) {
                    on = true
                }
            }
            if (on == holdsOn) {
                return
            }
            try {
                synchronized(MixMode.infoLock) {
                    val info = serviceInfo ?: return
                    info.flags = if (on) info.flags or 0x4000 else info.flags and 0x4000.inv()
                    serviceInfo = info
                }
                holdsOn = on
                Log.i("FSR-TIC", "swipe-and-hold watch " + if (on) "on" else "off")
            } catch (e: Throwable) {
                Log.w("FSR-TIC", "hold watch", e)
            }
        }
    }

    /**
     * Android 14+ only. Flag bit 0x1000 is cleared when own gestures are on and set when they are
     * off; the OwnGestures recognizer is created, restarted or stopped to match. If it was wanted
     * but could not start, the bit is set again so Android's gestures keep working. The hold watch
     * is reapplied at the end.
     */
    fun applyOwnGestures() {
        if (Build.VERSION.SDK_INT < 34) {
            return
        }
        val on = Core.flag("own_gestures")
        try {
            synchronized(MixMode.infoLock) {
                val info = serviceInfo
                if (info != null) {
                    val flags = if (on) info.flags and 0x1000.inv() else info.flags or 0x1000
                    if (flags != info.flags) {
                        info.flags = flags
                        serviceInfo = info
                    }
                }
            }
        } catch (e: Throwable) {
        }
        try {
            // Forced on at every call, whatever the flag held before.
            Core.setFlag("own_no_still_hold", true)
        } catch (e: Throwable) {
        }
        val current = own as OwnGestures?
        if (on && current == null) {
            val gestures = OwnGestures(this)
            if (gestures.start()) {
                own = gestures
            }
        } else if (on && current != null && !current.active) {
            if (!current.start()) {
                own = null
            }
        } else if (!on && current != null) {
            current.stop()
            own = null
        }
        if (on && own == null) {
            try {
                synchronized(MixMode.infoLock) {
                    val info = serviceInfo
                    if (info != null) {
                        val flags = info.flags
                        if (flags and 0x1000 == 0) {
                            info.flags = flags or 0x1000
                            serviceInfo = info
                        }
                    }
                }
                Log.w("FSR-TIC", "own recognizer unavailable (" + OwnGestures.lastError + "); Android gestures")
            } catch (e: Throwable) {
            }
        }
        applyHoldWatch()
    }

    fun applyProgress() {
        // Progress tones need progress_sound set to "1" and fast mode off.
        progressOn = Core.get("progress_sound") == "1" && !fastMode()
    }

    public override fun attachBaseContext(base: Context) {
        // The base context is wrapped by App.wrap before the service uses any resources.
        super.attachBaseContext(App.wrap(base))
    }

    /**
     * Builds the spoken practice status: whether the own recognizer is unsupported, active (with
     * its event and gesture counts), failed (with its last error, or "?") or off, plus whether
     * touch exploration is on and the SDK level.
     */
    fun engineStatus(): String {
        val current = own as OwnGestures?
        val wanted = Build.VERSION.SDK_INT >= 34 && Core.flag("own_gestures")
        var touchExplore = false
        try {
            touchExplore = getSystemService(AccessibilityManager::class.java)!!.isTouchExplorationEnabled
        } catch (e: Throwable) {
        }
        val sdk = Build.VERSION.SDK_INT
        val engine = if (sdk < 34) {
            getString(R.string.eng_need14)
        } else if (current != null && current.active) {
            getString(R.string.eng_active, OwnGestures.events, OwnGestures.gestures)
        } else if (wanted) {
            val lastError = OwnGestures.lastError
            getString(R.string.eng_failed, if (lastError.isEmpty()) "?" else lastError)
        } else {
            getString(R.string.eng_off)
        }
        return getString(
            R.string.eng_status_line, engine,
            getString(if (touchExplore) R.string.eng_yes else R.string.eng_no), sdk
        )
    }

    /**
     * Returns false below Android 14. Otherwise it turns the own recognizer on, announcing the
     * switch when the flag was off, or restarts it when it is missing.
     */
    fun ensureOwnGestures(): Boolean {
        if (Build.VERSION.SDK_INT < 34) {
            return false
        }
        if (!Core.flag("own_gestures")) {
            Core.setFlag("own_gestures", true)
            applyOwnGestures()
            ServiceUtils.speakResource(this, R.string.own_g_auto, "getString(...)", true, false)
        } else if (own == null) {
            applyOwnGestures()
        }
        return true
    }

    fun exploreAt(x: Int, y: Int) {
        // An OCR item under the point takes the touch; otherwise the walker starts exploring from
        // the node there.
        if (ocrHover(x, y, true)) {
            return
        }
        walker.post { exploreAtNow(x, y) }
    }

    /**
     * Any value other than "0" counts as fast mode.
     */
    fun fastMode(): Boolean = Core.get("fast_mode") != "0"

    fun lastNavAt(): Long = navAt

    fun markSource(lastSrc: Int) {
        this.lastSrc = lastSrc
    }

    /**
     * While OCR results take double taps, it maps the display point to screenshot pixels by
     * dividing by the scale of one shot pixel (scale 2.0 turns x 500 into 250) and speaks the item
     * within 12 px. Boxes hold four ints per item, left, top, right and bottom. Returns true when
     * an item is under the point.
     */
    fun ocrHover(x: Int, y: Int, force: Boolean): Boolean {
        val fix = OcrBoundedPass
        if (!fix.legacy && ocrDt) {
            val items = ocr.shownItems() ?: return false
            val point = realDisplay()
            val shot = OcrFingerGate
            val pt = shot.toGesture(1.0f, 1.0f, shot.shotW, shot.shotH, point.x, point.y, shot.shotFromWindow)
            val shotX = (x / pt.sx).toInt()
            val shotY = (y / pt.sy).toInt()
            val idx = fix.itemAt(items.first, shotX, shotY, 12)
            if (idx < 0) {
                if (force) {
                    hoverIdx = -1
                }
                return false
            }
            val now = SystemClock.uptimeMillis()
            // The same item again within 3 s, unforced, just refreshes the time without speaking
            // again.
            if (idx == hoverIdx && !force && now - hoverAt < 3000L) {
                hoverAt = now
                return true
            }
            val text = fix.itemText(items.third, idx) ?: return false
            val boxes = items.first
            hoverIdx = idx
            hoverAt = now
            val at = idx * 4
            hoverX = (boxes[at] + boxes[at + 2]) / 2.0f
            hoverY = (boxes[at + 1] + boxes[at + 3]) / 2.0f
            StallLog.note("ocr hover: item " + (idx + 1) + " \"" + text.take(40) + "\" at " + x + "," + y)
            main.post(ReaderTextRunnable(this, text, 3))
            return true
        }
        return false
    }

    fun ocrHoverMove(x: Int, y: Int) {
        // Only in game mode with OCR double tap active, and at most every 60 ms.
        if (ocrDt && gameMode) {
            val now = SystemClock.uptimeMillis()
            if (now - hoverMoveAt < 60L) {
                return
            }
            hoverMoveAt = now
            ocrHover(x, y, false)
        }
    }

    fun ocrRescan(reason: String, awake: Boolean) {
        // Nothing is rescanned while OCR is switched off; each accepted call starts a new rescan
        // job.
        if (!Core.flag("ocr_on")) {
            return
        }
        ocrRescanTry(reason, awake, rescanJob.next(), 0)
    }

    fun ocrShown(ocrDt: Boolean) {
        // The flag changes at once, while item actions resync later on main.
        this.ocrDt = ocrDt
        main.post { ocrShownChanged() }
    }

    // Item actions follow whether double taps go to the OCR items, as ocrEnd does.
    fun ocrShownChanged() {
        ItemActions.syncDoubleTap(this)
    }

    // The core's COPY effect: the text goes to the clipboard under the reader's label.
    fun copyText(text: String) {
        try {
            // A failure here is swallowed and plays no earcon.
            getSystemService(android.content.ClipboardManager::class.java)!!
                .setPrimaryClip(android.content.ClipData.newPlainText(CLIP_LABEL, text))
            sounds.event(27)
        } catch (_: Throwable) {}
    }

    // Reads the OCR item under the finger.
    fun speakHover(text: String) {
        speech.speak(text, true, 0, 0, 0)
    }

    /**
     * Taps the OCR item at a screenshot point. A recent hover's item wins over the point, and a
     * repeat on the same item moves the tap point. Depending on flags it then uses the remembered
     * pass-through, the style chain through tapWhenFree, or a plain 60 ms tap followed by planned
     * rescans.
     */
    fun ocrTap(ocrTapX: Float, ocrTapY: Float) {
        var tapX = ocrTapX
        var tapY = ocrTapY
        // A recent hover over an OCR item wins over the given point.
        if (!OcrBoundedPass.legacy && hoverIdx >= 0 && hoverAt > swipeAt && SystemClock.uptimeMillis() - hoverAt < 15000L) {
            tapX = hoverX
            tapY = hoverY
            StallLog.note("ocr tap: item under his finger (${hoverIdx + 1}) at ${tapX.toInt()},${tapY.toInt()}")
        }
        if (Core.flag("ocr97_legacy")) {
            tap(tapX, tapY, false)
            StallLog.note("ocr tap (legacy 60 ms) at $tapX,$tapY")
            return
        }
        val now = SystemClock.uptimeMillis()
        // Repeated taps on the same item count up so another point can be tried.
        val tapNumber = if (OcrBasics.sameItem(tapX, tapY, this.ocrTapX, this.ocrTapY, now - ocrTapAt)) ocrTapN + 1 else 0
        ocrTapN = tapNumber
        this.ocrTapX = tapX
        this.ocrTapY = tapY
        ocrTapAt = now
        // tapPoint may return the unmapped window point on repeats (raw), which is then logged.
        val pt = OcrBasics.tapPoint(tapNumber, tapX, tapY, OcrBasics.lastMap, true)
        passTarget = passTargetFor(tapX, tapY, pt.x, pt.y)
        if (pt.raw) {
            StallLog.note("ocr tap #${tapNumber + 1}: trying the unmapped window point ${pt.x.toInt()},${pt.y.toInt()}" +
                " (mapped was ${tapX.toInt()},${tapY.toInt()})")
        }
        OcrFingerGate.legacy = Core.flag("ocr99_legacy")
        if (!Core.flag("tap100_legacy") && !OcrFingerGate.legacy) {
            val job = tapJob.next()
            val pkg = fgPkg()
            val startedAt = SystemClock.uptimeMillis()
            // Rescans pause for 8 s while the tap is checked.
            tapBusyUntil = 8000L + startedAt
            // Apps remembered as taking only real touches skip injection and open the pass-through
            // window directly.
            if (!OcrBoundedPass.legacy && passPkgs.contains(pkg)) {
                StallLog.note("ocr tap: $pkg takes only real touches (remembered) -> direct touch")
                passStart("remembered for $pkg", passLimit)
                return
            }
            OcrEarlyPass.legacy = Core.flag("ocr104_legacy")
            OcrItemRegion.legacy = Core.flag("ocr103_legacy")
            val target = passTarget
            // The item area is armed before the tap chain starts, so a real touch can already pass
            // while the injected tap is checked.
            if (!pass.on && target != null &&
                OcrEarlyPass.armEarly(Build.VERSION.SDK_INT, true, false, OcrItemRegion.legacy, OcrBoundedPass.legacy)
            ) {
                earlyArm(target)
            }
            val styles = OcrTapStyles.order(tapMemory.get(pkg))
            tapWhenFree(job, pt.x, pt.y, tapNumber, pkg, styles, 0, startedAt)
            return
        }
        // Legacy path: a plain tap after 60 ms, then each planned rescan 60 ms after its own
        // delay.
        main.postDelayed({ tap(pt.x, pt.y, false) }, 60L)
        if (!OcrFingerGate.legacy) {
            ocr.invalidate()
            for (plan in OcrFingerGate.Rescan.afterTap()) {
                main.postDelayed(ObjectPairRunnable(this, plan), plan.delayMs + 60L)
            }
        }
    }

    /**
     * Entry point for every system event while the reader runs. Touch and hover events update
     * gesture and walk timing, some events play extra earcons, and each event is hashed by class,
     * first text and description. Window, content, scroll and windows changes go to Batch; all
     * others are filtered by Core at once and acted on by decide.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (!readerActive || !Core.ready) return
        val t = event.eventType
        PerfLog.eventRecv(t)
        // Composing text changes are dropped before any earcon or Core filtering.
        if (t == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED && ComposingTextFilter.skipComposing(event)) return
        when (t) {
            AccessibilityEvent.TYPE_VIEW_CLICKED,
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED,
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> extraEarcons(event, t)
            AccessibilityEvent.TYPE_VIEW_HOVER_ENTER -> {
                walkGate.hover(SystemClock.uptimeMillis())
                dt.other()
            }
            AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START -> dt.other()
            AccessibilityEvent.TYPE_TOUCH_INTERACTION_START -> {
                val now = SystemClock.uptimeMillis()
                touchStartAt = now
                walkGate.touchStart(now)
                dt.start(now)
                dtGate.touchStart()
            }
            AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED -> extraEarcons(event, t)
            AccessibilityEvent.TYPE_TOUCH_INTERACTION_END -> {
                touchEndAt = SystemClock.uptimeMillis()
                // Finger lift lets parked full walks run, and a completed double tap triggers the
                // click logic.
                if (walkGate.touchEnd()) walker.post(releaseParked)
                if (dt.end(SystemClock.uptimeMillis())) dtActivate()
            }
        }
        // A new touch cuts speech, clears a pending hold and starts the own-recognizer delivery
        // check.
        if (t == AccessibilityEvent.TYPE_TOUCH_INTERACTION_START) {
            pendingHold = 0
            // A new touch cuts the current speech.
            sounds.warm()
            speech.stopNow()
            checkOwnDelivers()
        } else if (t == AccessibilityEvent.TYPE_TOUCH_INTERACTION_END && pendingHold > 0) {
            val id = pendingHold
            pendingHold = 0
            val held = SystemClock.uptimeMillis() - pendingMove
            Log.i("FSR-TIC", "hold watch: interaction end, still " + held + " ms, swipe hold id=" + id)
            // Only a finger that stayed still long enough counts as a swipe-and-hold.
            if (held >= 600L) {
                Log.i("FSR-TIC", "gesture: swipe-and-hold id=" + id + " (held)")
                main.post(ServiceCallRunnable(id, this, 1))
            }
        } else if (t == AccessibilityEvent.TYPE_GESTURE_DETECTION_START
            || t == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START
        ) {
            sounds.warm()
        }
        if (t == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            val n = event.parcelableData as? Notification
            // Progress notifications seen again within 15 s skip earcon 59.
            if (n != null && !progressTick(event.packageName?.toString().orEmpty(), n)) {
                sounds.event(59)
            }
        }
        // Only progress-like classes reach progress, and only while progress tones are on.
        if ((t == AccessibilityEvent.TYPE_VIEW_SELECTED
                || t == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            && progressOn && ProgressTone.isProgressClass(event.className)
        ) progress(event)
        // Content hash of the event: class name, first text and description.
        val className: CharSequence? = event.className
        val firstText = event.text.firstOrNull()
        // Hash of class name, first text and description; the same content gives the same hash,
        // which Core and Batch use to collapse repeats.
        val hash = className.hashCode() * 31 +
                firstText.hashCode() * 17 +
                (event.contentDescription as CharSequence?).hashCode()
        if (t == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
            // Fields after the window and start index are joined with U+001F.
            Core.call(
                15,
                event.windowId.toLong(),
                event.fromIndex,
                "${event.toIndex}\u001f${if (event.isPassword) 1 else 0}\u001f" +
                    (event.text.firstOrNull()?.toString().orEmpty())
            )
        }
        // Direct events are filtered with their hash and content change types, and decide acts on
        // Core's answer.
        if (t != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            t != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED &&
            t != AccessibilityEvent.TYPE_VIEW_SCROLLED &&
            t != AccessibilityEvent.TYPE_WINDOWS_CHANGED
        ) {
            decide(event, t, Core.filter(t, event.windowId, hash, event.contentChangeTypes,
                event.eventTime))
        } else {
            // Window, content, scroll and windows changes are batched.
            batch.add(event, t, hash)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Screen size is resent after rotation, but only while the reader runs.
        if (readerActive) pushScreen()
    }

    override fun onDestroy() {
        // Stops the reader before dropping the MixMode host link, so the link never points at a
        // stopped service.
        readerStop()
        if (MixMode.host === this) MixMode.host = null
        super.onDestroy()
    }

    /**
     * Carries out Core's effects. Kinds cover speech, stopping speech, earcons, focus changes,
     * dialogs, refreshes, actions, text overlays, OCR runs, taps, settings reloads, web navigation
     * and node text jobs. Work that touches nodes goes to the walker or fx, and UI work goes to
     * main.
     */
    override fun onEffect(kind: Int, value: Long, first: Int, second: Int, text: String?) {
        when (kind) {
            1 -> if (text != null && speechMuted) {
                if (second >= 1073741824) Core.speechDone(second)
            } else if (text != null) {
                if (Timing.ON) Timing.spoken()
                if (first == 0) StallLog.spoke()
                if (speechLog) Log.i("FSR.Speech", "say(${if (first == 0) "flush" else "queue"}): $text")
                // The long carries two ints: low half first, high half second.
                speech.speak(text, first == 0, second,
                    (value and 0xffffffffL).toInt(), (value ushr 32).toInt())
            }
            2 -> speech.stopNow()
            3 -> onEngineEarcon(value, first)
            4 -> {
                // A new focus clears any item selection, previews the node's sound and asks
                // FocusMover to move there.
                if (ItemActions.selected) ItemActions.clear(this)
                previewFor(value)
                focus.request(value, first != 0)
            }
            5, 6 -> walker.post(AskRunnable(this, value, kind, 0))
            7 -> fx.post(AskRunnable(this, value, first, 1))
            // first is the window and second the root node; root 0 means a full refresh.
            8 -> requestRefresh(first, second)
            9 -> walker.post(ServiceActionRunnable(this, 4))
            10 -> if (text != null) {
                try {
                    val type = JSONObject(text).optString("type")
                    if (type.length > 0) PerfLog.action(type)
                } catch (_: Throwable) {}
                actions.run(text)
            }
            11 -> if (text != null) main.post(ReaderTextRunnable(this, text, 1))
            // first and value are passed with the request text straight to Ocr.run.
            12 -> if (text != null) ocr.run(first, value, text)
            13 -> main.post { tap(first.toFloat(), second.toFloat(), false) }
            14 -> fx.post(ServiceCallRunnable(first, this, 6))
            15 -> when (first) {
                1 -> {
                    speech.apply()
                    main.post(ServiceActionRunnable(this, 5))
                }
                2 -> soundH.post(ServiceActionRunnable(this, 6))
            }
            16 -> walker.post { webNav(value, first, second) }
            17 -> main.post(EffectTextRunnable(this, first, value, text, 1))
            18 -> walker.post(ServiceTextRunnable(this, value, first, second, text))
            else -> {}
        }
    }

    override fun onInterrupt() {
        if (readerActive) {
            try {
                // Only speech is stopped; sounds and pending work continue.
                speech.stopNow()
            } catch (_: Throwable) {}
        }
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (!readerActive) return false
        // Back leaves practice mode.
        if (practicing && event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            exitPractice()
            return true
        }
        // KeyCommands gets any key not consumed by practice; what it does not take goes to the
        // default handling.
        if (KeyCommands.onKey(this, event)) return true
        return super.onKeyEvent(event)
    }

    fun onNav(gestureId: Long) {
        // Every navigation stamps navAt and tells walkGate, which may abort stale walks and starts
        // the quiet period for deferred reads.
        navAt = SystemClock.uptimeMillis()
        walkGate.gesture()
        StallLog.gesture(gestureId)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        MixMode.host = this
        // MixMode decides whether the reader starts on connect or the service only applies its off
        // flags.
        if (MixMode.isOn(this)) {
            readerStart()
        } else {
            MixMode.applyFlags(this, false)
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        readerStop()
        if (MixMode.host === this) MixMode.host = null
        return super.onUnbind(intent)
    }

    /**
     * Handles a double tap (or double tap and hold) from the own recognizer. In practice mode it
     * only speaks what was detected. Otherwise a selected item action or shown OCR item takes it;
     * failing that, the accessibility-focused node or an ancestor performs the click.
     */
    fun ownActivate(hold: Boolean): Boolean {
        val practicing = this.practicing
        if (!practicing && !Core.flag("practice_mode")) {
            Log.i("FSR-TIC", "gesture: own double tap" + (if (hold) " and hold" else ""))
            if (!hold && ItemActions.selected) {
                actions.runBlock { ItemActions.performSelected(this) }
                return true
            }
            if (ocrDt && !OcrBoundedPass.legacy) {
                StallLog.note("ocr: double tap (own engine) -> activate OCR item")
                Core.runNamed(if (hold) "READER_LONG_PRESS" else "READER_ACTIVATE")
                return true
            }
            var info: AccessibilityNodeInfo? = null
            try {
                info = findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY)
            } catch (_: Throwable) {}
            var done = false
            if (info == null) return false
            val action = if (hold) AccessibilityNodeInfo.ACTION_LONG_CLICK else AccessibilityNodeInfo.ACTION_CLICK
            // Walk up at most six ancestors to find one that takes the action.
            var depth = 0
            // Climbs at most six ancestors past nodes that are neither clickable (long-clickable
            // for a hold) nor list the action, then acts on the first one that qualifies. For
            // example, a text inside a clickable row clicks the row one level up.
            while (depth < 6 && info != null) {
                if (if (hold) !info.isLongClickable else !info.isClickable) {
                    if (info.actionList.none { it.id == action }) {
                        info = try {
                            info.parent
                        } catch (_: Throwable) {
                            null
                        }
                        depth++
                        continue
                    }
                }
                try {
                    done = info.performAction(action)
                } catch (_: Throwable) {}
                break
            }
            return done
        }
        val message = getString(R.string.practice_detected,
            getString(if (hold) R.string.g_sr_1_tap2_hold else R.string.g_sr_1_tap2))
        Log.i("FSR-TIC", "practice: double tap" + (if (hold) " and hold" else ""))
        speech.speak(message, true, 0, 0, 0)
        return true
    }

    /**
     * Handles a gesture index from the own recognizer, looked up in Core's newline-separated name
     * list. Indices 0..3 are swipes. A long SR_1_ swipe becomes its hold and skips normal
     * handling; anything else gets an early earcon and is committed to Core.
     */
    fun ownGesture(gesture: Int) {
        val name = Core.gestureNames().split('\n').getOrNull(gesture) ?: "?"
        Log.i("FSR-TIC", "gesture: own $name ($gesture)")
        if ("QUADRUPLE" in name) {
            StallLog.note("own engine: $name")
        }
        // Gestures 0..3 are the four swipes.
        if (gesture in 0..3) {
            swipeAt = SystemClock.uptimeMillis()
        }
        if (gameMode && gesture in 0..3) {
            navRescanCheck(1)
        }
        if (name.startsWith("SR_1_") && !practicing) {
            val holdIndex = HOLD_NAMES.indexOf(name.removePrefix("SR_1_"))
            val holdId = holdIndex + 1
            val stroke = (own as OwnGestures?)?.stroke
            if (holdId in 1..16 && stroke != null && holdWanted(holdId)) {
                var longSwipe = false
                try {
                    longSwipe = longSwipe(ArrayList(stroke), holdId)
                } catch (_: Throwable) {}
                if (longSwipe) {
                    StallLog.note("own engine: swipe-and-hold id=${holdIndex + 1001} (long swipe)")
                    main.post(ServiceCallRunnable(holdId, this, 4))
                    return
                }
            }
        }
        val earcon = if (gesture in 0..3 && !practicing) {
            // Maps own swipe indices 0..3 to the system swipe ids 4, 3, 1 and 2 for the earcon
            // prediction.
            earlyEarcon(intArrayOf(4, 3, 1, 2)[gesture])
        } else {
            0L
        }
        Core.touchCommit(gesture)
        if (earcon != 0L) {
            StallLog.earcon(earcon)
        }
    }

    fun passEnd(why: String) {
        // Repeated calls do nothing once the window has ended.
        if (!pass.end()) return
        main.removeCallbacks(passTick)
        tapBusyUntil = 0L
        // Region mode only clears the item area, because touch exploration was never turned off.
        if (passRegionOn) {
            passRegionOn = false
            passRegionClear()
            soundH.post(ServiceActionRunnable(this, 9))
            StallLog.note("pass-through: OFF ($why) after ${SystemClock.uptimeMillis() - pass.startedAt} ms, item area closed")
            return
        }
        // Turn touch exploration back on.
        try {
            synchronized(MixMode.infoLock) {
                val info = serviceInfo
                if (info != null) {
                    info.flags = info.flags or AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE
                    setServiceInfo(info)
                }
            }
        } catch (e: Throwable) {
            StallLog.note("pass-through: restore threw $e")
        }
        try {
            // The own recognizer is restarted so it picks up touch exploration again.
            val own = this.own as OwnGestures?
            if (own != null && own.active) {
                own.stop()
                own.start()
            }
        } catch (_: Throwable) {}
        soundH.post(ServiceActionRunnable(this, 10))
        val elapsed = SystemClock.uptimeMillis() - pass.startedAt
        val touch = if (pass.touched) "seen" else "not seen"
        StallLog.note("pass-through: OFF ($why) after $elapsed ms, exploration back, his touch $touch")
    }
    /**
     * Reapplies the key filter for the current practice state.
     */
    fun refreshKeyFilter() = setPracticeKeyFilter(practicing)

    fun readerStart() {
        if (readerActive) return
        readerActive = true
        // A sound thread quit by stop is replaced here, at display priority instead of the
        // constructor's -4.
        if (soundQuit || !soundThread.isAlive) {
            soundQuit = false
            soundThread = HandlerThread("fsr-sound", Process.THREAD_PRIORITY_DISPLAY).apply { start() }
            soundH = Handler(soundThread.looper)
        }
        MixMode.applyFlags(this, true)
        // A failed start is only logged; readerActive stays true.
        try { readerStart0() } catch (e: Throwable) { Log.e("FSR", "reader start failed", e) }
    }
    fun readerStop() {
        if (!readerActive) return
        // Practice and the overlay are closed before stop, so no practice handler runs against
        // stopped helpers.
        try { Overlay.practiceHide() } catch (_: Throwable) {}
        practicing = false
        try { Lightning.stop(false) } catch (_: Throwable) {}
        try { stop() } catch (e: Throwable) { Log.e("FSR", "reader stop failed", e) }
        main.removeCallbacks(keepWarm); holdsOn = false
        readerActive = false
        MixMode.applyFlags(this, false)
    }

    /**
     * Opens a pass-through window for the foreground app. With an item rectangle (any reason
     * except "toggle") on Android 11+, only that area passes touches and exploration stays on.
     * Otherwise touch exploration is switched off for the whole screen until passEnd.
     */
    fun passStart(why: String, passLimit: Long = this.passLimit) {
        if (OcrBoundedPass.legacy) { StallLog.note("pass-through: off (ocr102_legacy), $why"); return }
        val now = SystemClock.uptimeMillis()
        this.passLimit = passLimit
        // start fails when a window is already open; the existing one is left alone.
        if (!pass.start(fgPkg(), now, why)) { StallLog.note("pass-through: window again ($why)"); return }
        val partial = if (why != "toggle") passTarget else null
        OcrItemRegion.legacy = Core.flag("ocr103_legacy")
        if (partial != null && !OcrItemRegion.legacy
                && Build.VERSION.SDK_INT >= 30 && passRegionSet(partial)) {
            // Only the item area passes to the game; touch exploration stays on.
            earlyArmAt = 0L; main.removeCallbacks(earlyTick)
            passRegionOn = true
            // Region mode lasts at least 8 s, and rescans wait 2 s beyond its end.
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
                // If exploration cannot be switched off, the window is ended at once without a
                // tick.
                serviceInfo?.let { it.flags = it.flags and AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE.inv(); serviceInfo = it }
            }
        } catch (e: Throwable) { StallLog.note("pass-through: could not turn exploration off: $e"); pass.end(); return }
        StallLog.note("pass-through: ON for ${pass.pkg} ($why), touch exploration off for up to $passLimit ms")
        main.removeCallbacks(passTick); main.postDelayed(passTick, 150L)
    }

    fun takeAutoOcrAsk(): Boolean {
        // Single use: the stamp is cleared on every read and counts only within 3 s.
        val t = autoAskAt; autoAskAt = 0L
        return t != 0L && SystemClock.uptimeMillis() - t < 3_000L
    }

    /**
     * A toggle always opens the whole-screen mode for 8 s, since "toggle" takes no item area.
     */
    fun passToggle() { if (pass.on) passEnd("toggle") else passStart("toggle", 8000L) }

    fun practicingNow(): Boolean = practicing

    fun pushScreen() {
        // Starts from app metrics; on Android 11+ real window bounds replace them when both sides
        // are positive.
        var widthPixels = resources.displayMetrics.widthPixels
        var heightPixels = resources.displayMetrics.heightPixels
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                val bounds = getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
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

    /**
     * Clears both sample lists and starts at step 0, turns practice on through Core when needed,
     * and starts the prompts after 1.8 s.
     */
    @Throws(JSONException::class)
    fun startCalibration() {
        calibN.clear()
        calibL.clear()
        calibStep = 0
        if (!Core.flag("practice_mode")) {
            val s = JSONObject().put("type", "PRACTICE_TOGGLE").toString()
            Core.run(s, false)
        }
        main.postDelayed(StartTask(this, 19), 1800L)
    }

    /** Dispatches a single-point stroke: a long press when [hold], else a short tap. */
    fun tap(x: Float, y: Float, hold: Boolean) {
        try {
            val path = Path()
            path.moveTo(x, y)
            val builder = GestureDescription.Builder()
            val stroke = GestureDescription.StrokeDescription(path, 0L, if (hold) 800L else 60L)
            // No result callback: a failed or cancelled tap goes unnoticed.
            dispatchGesture(builder.addStroke(stroke).build(), null, null)
        } catch (_: Throwable) {}
    }

    fun vibrate(ms: Int) {
        // Length is clamped to 5..2000 ms; -1 is the default amplitude.
        try { vibrator?.vibrate(VibrationEffect.createOneShot(ms.toLong().coerceIn(5L, 2000L), -1)) } catch (_: Throwable) {}
    }

    /**
     * Flips and persists the mute flag. Muting stops speech and plays 88; unmuting plays 89 and
     * speaks a confirmation word.
     */
    fun toggleSpeech() {
        val muted = !speechMuted
        speechMuted = muted
        Core.setFlag("speech_muted", muted)
        StallLog.note("speech " + if (muted) "off" else "on")
        if (muted) { speech.stopNow(); sounds.event(88) }
        else { sounds.event(89); speech.speak(getString(R.string.speech_on_word), true, 0, -1, 0) }
    }

    // ---- batch pump: 32-byte records, flushed once per frame ----
    inner class Batch : Choreographer.FrameCallback {
        // eight ints per record, 32 B each
        private val buf = ByteBuffer.allocateDirect(2048).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * Parallel to the records: a copy of the event for reads that need its source and the
         * package for window-state changes. Both are cleared as records are flushed.
         */
        private val events = arrayOfNulls<AccessibilityEvent>(64)
        private val pkgs = arrayOfNulls<CharSequence>(64)
        /**
         * posted tracks a frame callback already requested; count is the number of records in buf.
         */
        private var count = 0; private var posted = false
        private val choreographer by lazy { Choreographer.getInstance() }
        /**
         * Each record is 32 bytes: type, window, the third argument (the event hash), content
         * change types, event time in two halves, and a slot Core fills at offset 24.
         */
        fun add(e: AccessibilityEvent, type: Int, purpose: Int) {
            val win = e.windowId; val ct = e.contentChangeTypes
            // A record with the same type, window, hash and change types already waiting makes
            // this event a repeat, and it is dropped.
            for (i in 0 until count) if (buf.getInt(i*32)==type && buf.getInt(i*32+4)==win && buf.getInt(i*32+8)==purpose && buf.getInt(i*32+12)==ct) return
            // A full buffer is flushed at once, so the 65th event starts a new batch instead of
            // being lost.
            if (count == 64) flush()
            val off = count*32
            val t = e.eventTime
            buf.putInt(off, type); buf.putInt(off+4, win); buf.putInt(off+8, purpose); buf.putInt(off+12, ct)
            buf.putInt(off+16, t.toInt()); buf.putInt(off+20, (t ushr 32).toInt())
            buf.putInt(off+24, 0); buf.putInt(off+28, 0)
            val needsSrc = type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED || type == AccessibilityEvent.TYPE_VIEW_SCROLLED
            events[count] = if (needsSrc) copyOf(e) else null
            pkgs[count] = if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) e.packageName else null
            count++
            if (!posted) {
                posted = true
                choreographer.postFrameCallback(this)
            }
        }
        override fun doFrame(frameTimeNanos: Long) {
            posted = false
            flush()
        }
        /**
         * Core.filterBatch writes each record's purpose. 11 reads the source content-only and 3
         * reads and walks it, both subject to the flood gate; 4 on a window-state change is a
         * package change. Copies not handed on are recycled before Android 11.
         */
        fun flush() {
            val n = count; if (n == 0) return; count = 0
            // Core fills in each record's purpose at offset 24.
            Core.filterBatch(buf, n)
            for (i in 0 until n) {
                val off = i*32; val type = buf.getInt(off)
                val src = events[i]; events[i] = null; val pkg = pkgs[i]; pkgs[i] = null
                // Reassembles the 64-bit event time: the low half is masked unsigned and the high
                // half shifted up.
                val t = (buf.getInt(off+16).toLong() and 0xffffffffL) or (buf.getInt(off+20).toLong() shl 32)
                val purpose = buf.getInt(off+24)
                if (src != null && (purpose == 11 || purpose == 3) && !floodGate.allow(SystemClock.uptimeMillis())) {
                    // Flood gate refused the source read: the copy is only recycled below.
                } else when (purpose) {
                    11 -> if (src != null) {
                        PerfLog.eventRecv(type); PerfLog.decide()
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

    /** A reusable runnable that carries one event from the source stream to the walker thread. */
    inner class SourceTask(private val slot: Int) : Runnable {
        /**
         * The event is kept only until run; between uses the slot is marked free in TaskPool.busy.
         */
        private var ev: AccessibilityEvent? = null
        private var win = 0
        private var t = 0L
        private var purpose = 0
        fun set(ev: AccessibilityEvent, win: Int, t: Long, purpose: Int) {
            this.ev = ev; this.win = win; this.t = t; this.purpose = purpose
        }
        /**
         * The slot is released before the read, so it can be reused while a long walk runs.
         */
        override fun run() {
            val ev = ev
            this.ev = null
            tasks.release(slot)
            if (ev != null) readSource(ev, win, t, purpose)
        }
    }

    /**
     * Hands out free SourceTasks using an atomic busy flag per slot; a task releases its slot
     * itself when it runs.
     */
    inner class TaskPool {
        private val items = Array(MAX) { SourceTask(it) }
        private val busy = AtomicIntegerArray(items.size)
        private var hint = 0

        // Claims a free slot, scanning from just after the last slot handed out.
        fun take(): SourceTask? {
            repeat(items.size) {
                // The mask needs a power-of-two pool size: with hint 63 and step 2, (65 and 63)
                // gives slot 1.
                val i = (hint + it) and (items.size - 1)
                if (busy.compareAndSet(i, 0, 1)) {
                    hint = i + 1
                    return items[i]
                }
            }
            return null
        }

        fun release(i: Int) = busy.set(i, 0)
    }

    companion object {
        /**
         * Pool size, which must stay a power of two for TaskPool's index mask.
         */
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
        /**
         * Delays after a scroll at which the scrolled subtree is re-read before the final read at
         * 800 ms.
         */
        private val SCROLL_POLL_MS = longArrayOf(60, 130, 220, 330, 470, 620)
        // Prefs file holding the remembered pass-through packages.
        private const val PREFS_NAME = "fsr_tap100"

        /**
         * Element names for web navigation, indexed by the kind from Core.
         */
        private val HTML = arrayOf("HEADING","LINK","BUTTON","CONTROL","LIST","TABLE","LANDMARK")
        /**
         * The running service, set at the end of readerStart0 and cleared by stop; keepWarm and
         * stop check it before acting.
         */
        @Volatile var instance: ReaderService? = null
        /** The service class registered in the manifest. */
        @JvmStatic var hostClass: Class<*> = ReaderService::class.java
    }
}
