package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityGestureEvent
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.annotation.TargetApi
import android.app.Notification
import android.app.PendingIntent
import android.graphics.Path
import android.graphics.Region
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import com.bralavan.screenreader.core.Core

/**
 * The reader service: feeds accessibility events to [Core] and applies the effects it returns.
 */
open class ReaderService : AccessibilityService(), Core.Effects {

    companion object {
        // Prefs file holding the remembered pass-through packages.
        private const val PREFS_NAME = "fsr_tap100"
    }

    @Volatile private var appChangeAt = 0L
    @Volatile private var dtActivateAt = 0L
    @Volatile private var earlyAt = 0L
    private lateinit var fx: Handler
    @Volatile private var holdBroken = false
    private var holdEmpty = 0
    private var holdSeen = 0
    @Volatile private var holdsOn = false
    @Volatile private var keepAlive: MediaKeepAlive? = null
    @Volatile private var ocrDt = false
    @Volatile private var pendingHold = 0
    @Volatile private var pendingMove = 0L
    @Volatile private var previewed = false
    @Volatile private var speechMuted = false
    private var soundH: Handler
    private val main: Handler
    private val tasks: TaskPool
    @Volatile private var earlyK = 0

    /** notification id → its content intent, so speaking an entry can open it. */
    internal val intents = LinkedHashMap<Long, PendingIntent>()
    /** package → human label for spoken notifications. */
    private val appNames = HashMap<String, String>()
    private val notifGroup = NotifGroup27()
    private val rescanJob: OcrTap100.Coalesce

    /** A reusable runnable that carries one event from the source stream to the walker thread. */
    inner class SourceTask(private val slot: Int) : Runnable {
        private var ev: AccessibilityEvent? = null
        private var win = 0
        private var t = 0L
        private var purpose = 0
        fun set(ev: AccessibilityEvent, win: Int, t: Long, purpose: Int) {
            this.ev = ev; this.win = win; this.t = t; this.purpose = purpose
        }
        override fun run() {
            val ev = ev
            // The event is cleared and the slot released before reading, so the pooled task can be
            // reused by another event while this one is still being read.
            this.ev = null
            tasks.release(slot)
            if (ev != null) readSource(ev, win, t, purpose)
        }
    }

    private fun notificationOf(notification: Notification, pkg: String, fallback: String?) {
        // Unless the legacy flag is set, group summaries and grouped notifications pass through
        // the group filter first, and rejected ones are neither spoken nor stored.
        if (!notifSummaryLegacy && !notifGroup.accept(pkg,
                (notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0,
                notification.group != null, SystemClock.elapsedRealtime())) return
        val extras = notification.extras
        val title = extras?.getCharSequence("android.title")?.toString() ?: ""
        val body = extras?.getCharSequence("android.bigText") ?: extras?.getCharSequence("android.text")
        val text = body?.toString() ?: notification.tickerText?.toString() ?: fallback ?: ""
        // Labels are cached per package; if the lookup throws, the package name itself is cached
        // and spoken as the label.
        val label = appNames.getOrPut(pkg) {
            try {
                packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
            } catch (e: Throwable) {
                pkg
            }
        }
        val reply = Core.call(11, System.currentTimeMillis(), 0,
            "$pkg\u001f$label\u001f${clean1(title)}\u001f${clean1(text)}\u001f${if (hasProgress(notification)) 1 else 0}")
        if (notification.category == "call") {
            Core.call(45, 0L, 0, "${clean1(title)}\u001f${clean1(text)}")
        }
        // The core answers with the entry's id; keep its content intent, oldest dropped past 100.
        val id = reply?.toLongOrNull()
        val contentIntent = notification.contentIntent
        if (id != null && contentIntent != null) {
            intents[id] = contentIntent
            // Insertion order makes the first key the oldest, so at most 100 intents are kept; for
            // example, adding a 101st drops the earliest id.
            while (intents.size > 100) intents.remove(intents.keys.first())
        }
    }

    internal fun ocrDispatch(x: Float, y: Float, ms: Long, att: Int, retry: Boolean) {
        val m = resources.displayMetrics; val rd = realDisplay()
        val dp = if (OcrFix99.legacy)
                    OcrFix99.Pt(x.coerceIn(0f, m.widthPixels - 1f),
                    y.coerceIn(0f, m.heightPixels - 1f), 1f, 1f)
                else OcrFix99.toGesture(x, y, OcrFix99.shotW, OcrFix99.shotH,
                    rd.x, rd.y, OcrFix99.shotFromWindow)
        val px = dp.x; val py = dp.y
        if (!retry) StallLog.note(
            "ocr tap space: shot ${OcrFix99.shotW}x${OcrFix99.shotH}" +
            (if (OcrFix99.shotFromWindow) " (window)" else "") +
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
                            // A cancelled first tap is re-sent once with the same stroke; a
                            // cancelled retry is only logged.
                            if (!retry) ocrDispatch(x, y, ms, att, true)
                        }
                    }, main)
        } catch (t: Throwable) { StallLog.note("ocr tap threw $t") }
        StallLog.note("ocr tap #${att + 1}${if (retry) " retry" else ""}: item centre $x,$y -> display ${px.toInt()},${py.toInt()} of ${rd.x}x${rd.y}, $ms ms, dispatched=$ok")
        // If the dispatch was refused, the tap is tried once more after 150 ms with a longer 220
        // ms stroke; the retry flag keeps this from repeating.
        if (!ok && !retry) main.postDelayed({ ocrDispatch(x, y, 220L, att, true) }, 150)
    }

    /** Leaves OCR double-tap mode and lets the item actions resync. */
    private fun ocrEnd() { if (!ocrDt) return; ocrDt = false
        // The resync is posted to the main handler so item actions update on the main thread.
        main.post(Runnable { ItemActions.syncDoubleTap(this) })
    }

    /** Runs an OCR rescan for [job] unless a newer one replaced it; while OCR is busy it retries
     *  every 300 ms, up to 20 times. */
    private fun ocrRescanTry(reason: String, probe: Boolean, job: Int, tries: Int) {
        if (OcrFix99.legacy) return
        fx.post {
            // A newer rescan request replaces this job, so a stale one stops here, including when
            // it arrives as a retry.
            if (!rescanJob.current(job)) return@post
            if (ocr.isBusy) {
                if (Core.flag("ocr101_legacy")) {
                    StallLog.note("ocr rescan: reason=$reason skipped (busy)")
                    return@post
                }
                if (tries == 0) StallLog.note("ocr rescan: reason=$reason waits (busy)")
                // The retries add up to 20 × 300 ms, so a rescan that stays busy is dropped after
                // about 6 s.
                if (tries < 20) {
                    main.postDelayed({ ocrRescanTry(reason, probe, job, tries + 1) }, 300L)
                } else {
                    StallLog.note("ocr rescan: reason=$reason dropped (busy 6 s)")
                }
                return@post
            }
            // A probe rescan keeps the existing OCR result; only a full rescan invalidates it
            // first.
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
                // Dropping earcon 2 also clears the double-tap activation time.
                if (id == 2) dtActivateAt = 0L
                previewed = false
            }
            2 -> {
                earlyAt = 0L
                previewed = false
                // A forced earcon that cannot be mixed stops the last sound and is played on the
                // sound handler instead.
                if (!sounds.playMixed(id, force = true)) {
                    soundH.post {
                        sounds.stopLast()
                        sounds.play(id)
                    }
                }
            }
            else -> {
                earlyAt = 0L
                // A preview already played ids 0, 1 and 19 to 22, so these are not played again;
                // the preview flag is used up by any earcon either way.
                val covered = previewed && (id <= 1 || id in 19..22)
                previewed = false
                // Falls back from mixing to queueing through speech, then to plain playback, each
                // only when the one before fails.
                if (!covered && !sounds.playMixed(id)
                        && (!TtsEarconSlot.viaTts(t, speechMuted)
                        || !speech.queueEarcon(id, sounds.volumeOf(id)))) {
                    soundH.post { sounds.play(id) }
                }
            }
        }
    }

    @TargetApi(30)
    private fun onGesture82(event: AccessibilityGestureEvent): Boolean {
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
            // Only ids 1 to 16 with real motion events are checked for a long swipe, which is
            // reported as a hold id offset by 1000.
            if (id in 1..16 && seen != null && seen.n > 0 && holdWanted(id)) {
                if (longSwipe(event.motionEvents, id)) {
                    id += 1000
                    Log.i("FSR-TIC", "gesture: swipe-and-hold id=$id (long swipe)")
                    pendingHold = 0
                    runHold(id)
                    return true
                }
            }
            // Hold ids carry a 1000 offset, so it is removed before asking whether that swipe is
            // wanted as a hold.
            if (seen != null && seen.id > 0 && holdWanted(seen.id - 1000)) {
                Log.i("FSR-TIC", "gesture: swipe-and-hold id=${seen.id} (lifted)")
                pendingHold = 0
                runHold(seen.id)
                return true
            }
            // A hold still in progress is stored and the gesture consumed, so it is not also
            // handled as a plain swipe.
            if (seen != null && seen.pending > 0 && holdWanted(seen.pending - 1000)) {
                pendingHold = seen.pending
                pendingMove = seen.lastMove
                return true
            }
        }
        return gesture(event.gestureId)
    }

    private fun onSource(event: AccessibilityEvent, purpose: Int) {
        // The event is copied because the walker reads it later on another thread, after this
        // callback has returned.
        onSourceCopy(copyOf(event), event.windowId, event.eventTime, purpose)
    }

    /** Hands the copied event to the walker, through a pooled task when one is free. */
    private fun onSourceCopy(copy: AccessibilityEvent, win: Int, t: Long, purpose: Int) {
        val task = tasks.take()
        if (task == null) {
            // With no free pooled task, a one-off runnable carries the event instead, so no event
            // is dropped when the pool is exhausted.
            walker.post { readSource(copy, win, t, purpose) }
            return
        }
        task.set(copy, win, t, purpose)
        walker.post(task)
    }

    private fun passRegionClear() {
        // Pass-through regions need API 30; on older versions there is nothing to clear.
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
        val region = Region(rect[0], rect[1], rect[2], rect[3])
        // If either call throws, both regions are cleared so touch exploration and gesture
        // detection never disagree about the area.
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
        // A package named "?" is never remembered or forgotten.
        if (pkg == "?") return
        val changed = if (on) passPkgs.add(pkg) else passPkgs.remove(pkg)
        if (changed) {
            // Preferences are written only when the set actually changed, stored as one
            // comma-joined string, and a write failure is ignored.
            try { getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString("pass", passPkgs.joinToString(",")).apply() } catch (_: Throwable) {}
            StallLog.note("pass-through: ${if (on) "remembered" else "forgotten"} for $pkg")
        }
    }
}
