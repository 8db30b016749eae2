package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.os.Vibrator
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.App
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.ui.MainActivity
import compat.ServiceInfoApi34
import java.io.File
import java.util.concurrent.ConcurrentLinkedDeque

class ReaderService : AccessibilityService(), Core.Effects {

    private var dbgRegistered: Boolean = false
    private var focus: FocusMover? = null
    private lateinit var fx: Handler
    private lateinit var fxThread: HandlerThread
    @Volatile private var keepAlive: MediaKeepAlive? = null
    private var lastPkg: CharSequence? = null
    @Volatile private var lastSrc: Int = 0
    @Volatile private var lastSwipePctAt: Long = 0L
    private var mic: MicWatch? = null
    @Volatile private var practicing: Boolean = false
    @Volatile private var previewed: Boolean = false
    @Volatile private var progressReadAt: Long = 0L
    @Volatile private var screenH: Int = 0
    @Volatile private var screenW: Int = 0
    @Volatile private var speechLog: Boolean = false
    @Volatile private var speechMuted: Boolean = false
    private var vibrator: Vibrator? = null
    private lateinit var walkerThread: HandlerThread

    // dedicated audio response thread
    private var soundH: Handler = Handler(HandlerThread("fsr-snd").also { it.start() }.getLooper())
    private val main = Handler(Looper.getMainLooper())
    private val w = Walker()
    private val handles = Windows()

    // keeps the speech engine warm between utterances, reposts itself
    private val keepWarm: Runnable = object : Runnable {
        override fun run() {
            try {
                if (Core.flag("speech_keepalive")) {
                    speech.keepAlive()
                }
            } catch (_: Throwable) {
            }
            main.postDelayed(this, 15000L)
        }
    }

    private val screen = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            pushScreen()
        }
    }

    private val progressTone = ProgressTone()
    @Volatile private var lastSwipePct: Int = -1
    private val progressSeen = HashMap<String, Long>()
    private val deferredSrc = ConcurrentLinkedDeque<Triple<AccessibilityEvent?, Int, Long>>()

    private fun passTargetFor(x: Float, y: Float, gestureX: Float, gestureY: Float): IntArray? {
        var target: IntArray? = null
        try {
            val display = realDisplay()
            val fix = OcrFix99
            // Scale for one pixel, used to turn the half size of the item under the finger into
            // gesture units.
            val pt = fix.toGesture(1.0f, 1.0f, fix.shotW, fix.shotH, display.x, display.y, fix.shotFromWindow)
            val shown = ocr.shownItems()
            val half = if (shown != null) {
                val boxes = shown.first
                // Looks up the item within 12 px of the touch point.
                OcrFix103.halfSize(boxes, OcrFix102.itemAt(boxes, x.toInt(), y.toInt(), 12))
            } else {
                null
            }
            target = OcrFix103.region(
                gestureX, gestureY,
                (half?.first ?: 0.0f) * pt.sx,
                (half?.second ?: 0.0f) * pt.sy,
                display.x, display.y
            )
        } catch (_: Throwable) {
        }
        return target
    }

    private fun pkgChanged(pkg: CharSequence?) {
        main.post { autoOcrSchedule() }
        fx.post {
            // Runs on fx so lastPkg is only touched there; input-method packages and repeats do
            // not change state, but the lock is refreshed every time.
            if (pkg != null && pkg != lastPkg && !isIme(pkg)) {
                lastPkg = pkg
                StallLog.setPkg(pkg)
                Core.setState(8, 0, pkg.toString())
            }
            device.refreshLock()
        }
    }

    private fun practiceAsk(at: Long, name: String) {
        // A negative time starts practice mode, an empty name ends it, and any other name reports
        // a detected gesture.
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
            // The swipe distance is spoken only if it was recorded in the last 1.5 s, and is
            // cleared once used so it is said once.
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
            // A gesture arriving with the banner hidden re-enters practice mode and shows the
            // banner again.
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

    private fun previewFor(id: Long) {
        // Cleared first so any early return leaves no stale preview state.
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
        // A key present but not an int, or holding -1, still counts as previewed without playing a
        // sound.
        if (snd == -1) {
            if (extras.containsKey("com.bralavan.screenreader.snd")) {
                previewed = true
            }
            return
        }
        previewed = true
        sounds.previewOnce(snd)
    }

    private fun progress(event: AccessibilityEvent) {
        // window id in the high half, class name hash in the low half
        val key = (event.windowId.toLong() shl 32) or
            ((event.className?.hashCode() ?: 0).toLong() and 0xffffffffL)
        val now = SystemClock.uptimeMillis()
        // Events that carry item counts are scored directly; only events without them fall back to
        // the node's range info, throttled to one lookup every 200 ms.
        if (event.itemCount > 0 && event.currentItemIndex >= 0) {
            val level = progressTone.onProgress(
                key,
                ProgressTone.pct(event.currentItemIndex.toFloat(), 0.0f, event.itemCount.toFloat()),
                now
            )
            if (level > 0.0f) {
                sounds.playAt(36, level)
            }
            // Plays the completion cue only when the tone also sounded, so reaching the last item
            // again without a new level stays silent.
            if (level > 0.0f && event.currentItemIndex + 1 >= event.itemCount) {
                sounds.event(53)
            }
            return
        }
        if (now - progressReadAt < 200L) {
            return
        }
        progressReadAt = now
        // A copy is posted because the original event may be recycled before the fx thread runs.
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

    private fun progressTick(pkg: String, notification: Notification): Boolean {
        val hasProgress = hasProgress(notification)
        var repeated = false
        if (hasProgress && !Core.flag("dup33_legacy")) {
            val title = notification.extras?.getCharSequence("android.title")?.toString() ?: ""
            val key = pkg + "\u001f" + title
            val now = SystemClock.uptimeMillis()
            // Key is package plus title joined by a unit separator, so two notifications with the
            // same title in different packages count apart.
            val previous = progressSeen.put(key, now)
            // Stale entries are pruned only once the map passes 32 entries, so it can hold more
            // than 32 recent keys.
            if (progressSeen.size > 32) {
                progressSeen.entries.removeAll { now - it.value >= 15000L }
            }
            // A tick within 15 s of the last one for the same key counts as repeated.
            if (previous != null && now - previous < 15000L) {
                repeated = true
            }
        }
        return repeated
    }

    private fun readSource(event: AccessibilityEvent, windowId: Int, at: Long, sendMode: Int) {
        // During a burst, negative-mode events are queued instead of read; the queue keeps the
        // newest 32.
        if (sendMode < 0 && bursting()) {
            deferredSrc.addLast(Triple(event, windowId, at))
            while (deferredSrc.size > 32) {
                val dropped = deferredSrc.pollFirst()
                // Below API 30 dropped events are recycled by hand; on 30 and up recycle is not
                // called.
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
        // The source is taken before recycling the event, since the event must not be read after
        // recycle.
        if (Build.VERSION.SDK_INT < 30) {
            try {
                event.recycle()
            } catch (_: Throwable) {
            }
        }
        if (info == null) {
            return
        }
        if (sendMode < 0) {
            // Negative send modes only report the content change by node hash and never walk the
            // tree.
            Core.content(windowId, info.hashCode(), at)
            return
        }
        // The walker is shared, so it is reset before each read.
        w.reset()
        w.add(info, 0, handles.getOrPut(windowId), windowId)
        w.send(sendMode, windowId, false)
    }

    private fun readerStart0() {
        Core.load(this)
        App.pushStrings(this)
        if (userUnlocked()) {
            StallLog.init(this)
            PerfLog.init(this)
        }
        // The walker runs at urgent display priority, above fx at display priority.
        val walkerT = HandlerThread("fsr-walker", Process.THREAD_PRIORITY_URGENT_DISPLAY)
        walkerT.start()
        walkerThread = walkerT
        walker = Handler(walkerThread.getLooper())
        val fxT = HandlerThread("fsr-fx", Process.THREAD_PRIORITY_DISPLAY)
        fxT.start()
        fxThread = fxT
        fx = Handler(fxThread.getLooper())
        focus = FocusMover { node -> node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) }
        val sp = Speech(this)
        sp.init()
        sp.applyInproc()
        applyEarlySpeak()
        applyGesture97()
        // Early-speak and gesture settings are applied before speech is published to the field.
        speech = sp
        val alive = MediaKeepAlive()
        alive.update(this)
        keepAlive = alive
        sounds = Sounds(this, true)
        sounds.setOnEarcons { files: Array<File> ->
            speech.setEarcons(files)
        }
        val watch = MicWatch(this, main) { muted ->
            this@ReaderService.speech.setMuted(muted)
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
        soundH.post {
            sounds.enableTypingCues(soundH, filesDir)
        }
        actions = Actions(this, this)
        ocr = Ocr(this)
        C22.start(this)
        // Guarded so the debug receiver is registered at most once per service object; the flag is
        // set before registering, so a failure is not retried.
        if (!dbgRegistered) {
            try {
                dbgRegistered = true
                val dbg = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, i: Intent) {
                        // A speechlog extra wins, then a positive gesture id; anything else runs a
                        // test OCR over a region from 0 0 to 100000 100000.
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
                // Senders need DUMP; API 33 and up also need an explicit exported flag.
                if (Build.VERSION.SDK_INT >= 33) registerReceiver(dbg, IntentFilter("com.bralavan.screenreader.DEBUG_OCR"), "android.permission.DUMP", null, Context.RECEIVER_EXPORTED)
                else registerReceiver(dbg, IntentFilter("com.bralavan.screenreader.DEBUG_OCR"), "android.permission.DUMP", null)
            } catch (_: Throwable) {
            }
        }
        val ds = DeviceState(this)
        ds.start()
        device = ds
        vibrator = getSystemService(Vibrator::class.java)
        pushScreen()
        // Effects and instance are published only after every helper above exists.
        Core.setEffects(this)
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
        // The watchdog runs 3 s after start.
        main.postDelayed({ QueueProbe.watchdog() }, 3000L)
        // one-time settings migrations, newest first so older steps are skipped
        if (Core.get("hold66_migrated") != "1") {
            Core.set("hold65_migrated", "1")
            Core.set("hold64_migrated", "1")
            Core.set("hold63_migrated", "1")
            Core.set("hold_min_mm", "32")
            Core.set("hold66_migrated", "1")
        }
        if (Core.get("hold65_migrated") != "1") {
            Core.set("hold64_migrated", "1")
            Core.set("hold63_migrated", "1")
            Core.set("hold_min_mm", "32")
            Core.set("hold65_migrated", "1")
        }
        if (Core.get("hold64_migrated") != "1") {
            Core.set("hold63_migrated", "1")
            Core.set("hold_min_mm", "32")
            Core.set("hold64_migrated", "1")
        }
        // Keeps a legacy hold_mid_mm of 60 or more as the minimum; anything lower, missing or
        // non-numeric falls back to 32.
        if (Core.get("hold63_migrated") != "1") {
            val legacy = Core.get("hold_mid_mm").toIntOrNull()
            Core.set("hold_min_mm", if (legacy != null && legacy >= 60) legacy.toString() else "32")
            Core.set("hold63_migrated", "1")
        }
        // These branches write own_gestures in turn (off, on, off, off), so their order decides
        // the final value for a user partway through the steps.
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
        // Read after the duck migration and before the wrap one; it is the only place here that
        // loads the muted flag.
        speechMuted = Core.flag("speech_muted")
        if (Core.get("wrap77_migrated") != "1") {
            Core.setFlag("nav_wrap", true)
            Core.set("wrap77_migrated", "1")
        }
        // Runs after the older gesture steps and always leaves own_gestures off, clearing every
        // quad-tap binding; a failure on one gesture does not stop the rest.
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
        applyOwnGestures()
        applyHoldWatch()
        // Starts the 15 s keep-warm loop; it reposts itself even when the flag is off or speech
        // throws.
        main.postDelayed(keepWarm, 15000L)
    }

    companion object {
        @JvmStatic
        var hostClass: Class<*> = ReaderService::class.java

        @Volatile
        var instance: ReaderService? = null
    }
}
