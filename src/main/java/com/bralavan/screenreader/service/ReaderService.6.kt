package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.GestureDescription
import android.content.BroadcastReceiver
import android.graphics.Path
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.bralavan.screenreader.core.Core
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class ReaderService : AccessibilityService(), Core.Effects {
    private lateinit var focus: FocusMover
    private lateinit var fxThread: HandlerThread
    @Volatile
    private var gameMode = false
    @Volatile
    private var imeKnown = false
    @Volatile
    private var imeShown = false
    @Volatile
    private var keepAlive: MediaKeepAlive? = null
    private var mic: MicWatch? = null
    private var own: Any? = null
    @Volatile
    private var soundQuit = false
    lateinit var sounds: Sounds
    private lateinit var walkerThread: HandlerThread
    @Volatile
    private var watching = false

    private var soundThread: HandlerThread

    private val main = Handler(Looper.getMainLooper())

    private val w = Walker()
    private val handles = Windows()
    private val screen: BroadcastReceiver
    private val watchRun: Runnable
    private val walkGate = WalkGate()
    private val navGen = AtomicInteger()
    private val fullQueued = ConcurrentHashMap.newKeySet<Int>()
    private val deferredSub = ConcurrentHashMap.newKeySet<Long>()
    private val deferredPosted = AtomicBoolean()

    private val drainDeferred: Runnable

    companion object {
        @Volatile
        var instance: ReaderService? = null

        @JvmStatic
        var hostClass: Class<*> = ReaderService::class.java

        /**
         * These are delays in ms after a successful scroll at which the scrolled subtree is
         * re-read while it settles.
         */
        private val SCROLL_POLL_MS = longArrayOf(60L, 130L, 220L, 330L, 470L, 620L)
    }

    private fun realDisplay(): Point =
        try {
            // On SDK 30 and above the full window bounds are used; older versions use the real
            // display size.
            if (Build.VERSION.SDK_INT >= 30) {
                getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
                    .let { Point(it.width(), it.height()) }
            } else {
                Point().also { getSystemService(WindowManager::class.java).defaultDisplay.getRealSize(it) }
            }
        } catch (_: Throwable) {
            // This is the fallback when the window service fails.
            Point(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        }

    // Walks window win (only the subtree at root when root is nonzero). False when the walk was cut short.
    private fun refresh(win: Int, root: Int): Boolean {
        StallLog.walkStart()
        try { return refresh0(win, root) } finally { StallLog.walkEnd() }
    }

    private fun refresh0(win: Int, root: Int): Boolean {
        val t0 = SystemClock.uptimeMillis()
        if (root != 0) {
            // The id packs the window into the high 32 bits and the root into the low 32. The mask
            // keeps a negative root from sign-extending over the window bits; for example, win 5
            // and root 7 give 0x0000000500000007.
            val n = node((win.toLong() shl 32) or (root.toLong() and 0xFFFFFFFFL))
            if (n != null) {
                // If the node can no longer be refreshed, the code falls through to a full walk of
                // the window instead of sending a stale subtree.
                val ok = try { n.refresh() } catch (_: Throwable) { false }
                if (ok) {
                    w.walk(n, win, handles.getOrPut(win), budgetMs = 3000)
                    w.send(0, win, complete = false)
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
        // The 150 ms base applies only to a window's first walk, and only when the legacy flag is
        // off.
        val fastEligible = firstWalk && !Core.flag("walk_cap_legacy")
        val aborted = !w.walk(r, win, fresh, budgetMs = 6000,
            parkOn = if (firstWalk) null else navGen,
            parkGen = gen, parkBase = if (fastEligible) 150L else 0L)
        // An aborted walk leaves the window's previous table in place, so readers never see a
        // partial table.
        if (aborted) return false
        // The new table is swapped in only after the walk has finished.
        handles.replace(win, fresh)
        w.send(0, win, complete = true)
        StallLog.walk(w.count, SystemClock.uptimeMillis() - t0, full = true)
        // A capped walk stopped before covering the whole window, so another full refresh is
        // queued to pick up the rest.
        if (w.capped) { PerfLog.walkCapped(); requestRefresh(win, 0) }
        if (Timing.ON) {
            Log.d("fsr-timing", "window $win: ${w.count} nodes in ${SystemClock.uptimeMillis() - t0} ms")
        }
        return true
    }

    private fun requestRefresh(win: Int, root: Int) {
        if (root != 0) {
            if (bursting()) {
                // Subtree requests made during a burst are collected as packed ids in a set, so
                // duplicates merge until the deferred drain runs.
                deferredSub.add((win.toLong() shl 32) or (root.toLong() and 0xFFFFFFFFL))
                scheduleDeferred()
            } else {
                walker.post { refresh(win, root) }
            }
            return
        }
        // fullQueued holds at most one pending full refresh per window; a second request while one
        // is queued is dropped.
        if (fullQueued.add(win)) walker.post { fullRefresh(win) }
    }

    private fun rootOf(win: Int): AccessibilityNodeInfo? = try {
        windows.firstOrNull { it.id == win }?.let { Walker.root(it) }
            ?: rootInActiveWindow?.takeIf { it.windowId == win }
    } catch (_: Throwable) { null }

    private fun runHold(gid: Int) {
        if (!Core.ready) return
        // Speech is stopped before the early utterance so the new gesture's speech is not queued
        // behind old speech.
        markSource(0)
        speech.stopNow()
        val early = earlySpeak(gid)
        PerfLog.gesture(gid)
        StallLog.gid = gid
        onNav()
        if (early != 0L) StallLog.spokeEarly(early)
        device.tickTime()
        Core.gesture(gid)
        PerfLog.gestureRecognized()
    }

    private fun scheduleDeferred() {
        // The compareAndSet lets only the first caller post the drain, so several requests within
        // the 250 ms share one run.
        if (deferredPosted.compareAndSet(false, true)) {
            walker.postDelayed(drainDeferred, 250)
        }
    }

    private fun scroll(id: Long, direction: Int) {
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
            // 0 is reported when neither the legacy nor the newer scroll action was accepted, or
            // when the node is gone.
            Core.call(18, id, 0)
            return
        }
        StallLog.scrollsOut++
        val win = (id shr 32).toInt()
        val root = id.toInt()
        val t0 = SystemClock.uptimeMillis()
        for (d in SCROLL_POLL_MS) {
            // Each poll is posted at an absolute time and then jumps to the front of the walker
            // queue, so it is not held up behind queued walks.
            walker.postAtTime({ walker.postAtFrontOfQueue { refresh(win, root) } }, t0 + d)
        }
        // The final refresh at 800 ms comes after the last poll at 620 ms, and only then is
        // success reported with 1.
        walker.postDelayed({
            refresh((id shr 32).toInt(), id.toInt())
            // The clamp keeps the outstanding-scroll count at zero or above.
            StallLog.scrollsOut = (StallLog.scrollsOut - 1).coerceAtLeast(0)
            Core.call(18, id, 1)
        }, 800)
    }

    private fun sendWindows() {
        // If the window list cannot be read, the code continues with an empty list, which clears
        // every window table below.
        val wins = try { windows!! } catch (_: Throwable) { emptyList() }
        // Nine ints per window: id, type, layer, active, focused, then the bounds.
        val ints = IntArray(wins.size * 9)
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
            // The separator is written before every title after the first, even when the title is
            // null, so the title at index i stays matched with the ints at i*9.
            if (i > 0) titles.append('\u001e')
            w.title?.let { titles.append(it) }
        }
        val inputShown = wins.any { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
        if (inputShown != imeShown) {
            // The first observation only records the keyboard state; a sound plays only for later
            // changes.
            if (imeKnown) sounds.event(if (inputShown) 86 else 87)
            imeShown = inputShown
            imeKnown = true
        }
        // Tables are dropped for windows that are no longer present.
        handles.retain(wins.map { it.id }.toSet())
        Core.windows(ints, titles.toString())
    }

    private fun setGameMode(on: Boolean, why: String) {
        // Repeating the current mode does nothing, so the watch is started at most once per switch
        // to on.
        if (gameMode == on) return
        gameMode = on
        StallLog.note("ocr watch: game mode ${if (on) "on" else "off"} ($why)")
        if (on && !watching && !OcrFix99.legacy) {
            watching = true
            // Any pending watch run is removed before the new one is posted, so only one run is
            // scheduled.
            main.removeCallbacks(watchRun)
            main.postDelayed(watchRun, 1000L)
        }
    }

    // Flag 0x20 (FLAG_REQUEST_FILTER_KEY_EVENTS) lets this service receive typed keys.
    private fun setPracticeKeyFilter(on: Boolean) {
        try {
            synchronized(MixMode.infoLock) {
                val i = serviceInfo ?: return
                val flag = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                i.flags = i.flags or flag
                serviceInfo = i
            }
        } catch (_: Throwable) {}
    }

    private fun stop() {
        try { keepAlive?.stop() } catch (_: Throwable) {}
        // keepAlive is stopped on every call; the rest of the shutdown runs only for the live
        // instance.
        if (instance !== this) return
        try { C22.stop(this) } catch (_: Throwable) {}

        try { PerfLog.killed(); PerfLog.shutdown() } catch (_: Throwable) {}
        instance = null
        // OwnGestures is touched only on SDK 34 and above.
        if (Build.VERSION.SDK_INT >= 34) try { (own as OwnGestures?)?.stop() } catch (_: Throwable) {}
        own = null
        Core.setEffects(null)
        try { mic?.stop() } catch (_: Throwable) {}
        mic = null
        soundThread.quitSafely()
        soundQuit = true
        try { unregisterReceiver(screen) } catch (_: Throwable) {}
        try { device.stop() } catch (_: Throwable) {}
        try { ocr.shutdown() } catch (_: Throwable) {}
        try { speech.shutdown() } catch (_: Throwable) {}
        try {
            val snd = sounds
            // The exit sound is started first, and the sound object is released 700 ms later so
            // the sound can finish playing.
            snd.event(33)
            main.postDelayed({ try { snd.release() } catch (_: Throwable) {} }, 700)
        } catch (_: Throwable) {}
        try { walkerThread.quitSafely() } catch (_: Throwable) {}
        try { fxThread.quitSafely() } catch (_: Throwable) {}
        try { if (::focus.isInitialized) focus.quit() } catch (_: Throwable) {}
    }

    // Taps an OCR result, mapping its screenshot position to display coordinates.
    // When nothing was dispatched, gen runs after 50 ms.
    private fun styleDispatch(shotX: Float, shotY: Float, style: OcrTap100.Style,
                              bit: Int, gen: () -> Unit) {
        val display = realDisplay()
        val fix = OcrFix99
        val t = fix.toGesture(
            shotX, shotY,
            fix.shotW, fix.shotH, display.x, display.y, fix.shotFromWindow)
        val sx = t.x
        val sy = t.y
        StallLog.note("ocr tap space: shot ${fix.shotW}x${fix.shotH}" +
            "${if (fix.shotFromWindow) " (window)" else ""}" +
            " real ${display.x}x${display.y} scale " +
            "%.3f,%.3f".format(Locale.US, t.sx, t.sy))
        val cb = StyleCallback(bit, style, sx, sy, SystemClock.uptimeMillis(), gen)
        val dispatched = try {
            val strokes = OcrTap100.strokes(style)
            if (style == OcrTap100.Style.MOVE) {
                val s1 = strokes[0]
                val path = Path().apply { moveTo(sx, sy); lineTo(sx + s1.dx, sy + s1.dy) }
                // willContinue is true so the gesture can be extended by a following stroke that
                // continues from this endpoint.
                val endpoint = GestureDescription.StrokeDescription(path, 0, s1.dur, true)
                val g = GestureDescription.Builder().addStroke(endpoint).build()
                dispatchGesture(g, StyleOk(endpoint, strokes, gen, this, cb, sx, s1, sy, bit), main)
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
        // When nothing was dispatched, no callback will fire, so gen is run here instead.
        if (!dispatched) main.postDelayed({ gen() }, 50)
    }

    // Finger travel of a one-finger swipe in millimetres, or null when the motion
    // data does not run from touch down to touch up with a single pointer.
    private fun swipeMm(data: List<MotionEvent>, gid: Int): Float? {
        // At least three events are needed: a touch down, one or more moves, and a touch up.
        if (data.size < 3 || data.first().actionMasked != MotionEvent.ACTION_DOWN
            || data.last().actionMasked != MotionEvent.ACTION_UP) {
            Log.i("FSR-TIC", "hold watch: swipe $gid incomplete motion data (${data.size} events) -> normal"); return null
        }
        if (data.any { it.pointerCount != 1 }) {
            Log.i("FSR-TIC", "hold watch: swipe $gid incomplete motion data (${data.size} events) -> normal"); return null
        }
        val xs = ArrayList<Float>(); val ys = ArrayList<Float>()
        for (e in data) {
            // Historical samples come before the event's current position, so the points stay in
            // time order.
            for (h in 0 until e.historySize) { xs.add(e.getHistoricalX(h)); ys.add(e.getHistoricalY(h)) }
            xs.add(e.x); ys.add(e.y)
        }
        val dm = resources.displayMetrics
        return SwipeLength.mm(gid, xs.toFloatArray(), ys.toFloatArray(), dm.xdpi, dm.ydpi)
    }
}
