package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.ui.Catalog
import com.bralavan.screenreader.ui.More

open class ReaderService : AccessibilityService(), Core.Effects {

    companion object {
        @Volatile
        var instance: ReaderService? = null

        @JvmStatic
        var hostClass: Class<*> = ReaderService::class.java
    }

    lateinit var actions: Actions
    lateinit var speech: Speech

    @Volatile private var autoAskAt = 0L
    private var autoOcrAt = 0L
    @Volatile private var dtActivateAt = 0L
    @Volatile private var earlyArmAt = 0L
    private lateinit var fx: Handler
    @Volatile private var lastGestureAt = 0L
    @Volatile private var navAt = 0L
    @Volatile private var passRegionOn = false
    @Volatile private var earlySpeakOn = false

    private val main = Handler(Looper.getMainLooper())

    private var soundH: Handler
    private val walker: Walker
    private val burst: OcrFix97.Burst
    @Volatile private var burstLegacy = false
    private val DT_HOLD_MS: Long
    private val dtGate: DtClickGate
    private val dtRun = Runnable {
        dtGate.fired()
        dtClickSound()
    }
    @Volatile private var calibStep = -1
    private val calibN = ArrayList<Float>()
    private val calibL = ArrayList<Float>()
    private var autoOcrPkg: String? = null
    private val autoOcrRun = Runnable { fx.post { autoOcrCheck() } }
    internal val pass: OcrFix102.Pass
    private val earlyTick: Runnable
    private val noAutoOcr: Boolean

    private fun ask(kind: Int, id: Long, type: String) {
        when (kind) {
            1 -> Overlay.input(this, getString(R.string.lb_dialog), type) { answer ->
                Core.reply(id, answer)
            }
            3, 5 -> {
                val items = type.split('\n').filter { it.isNotEmpty() }
                val labels = items.map {
                    if (it.startsWith("GRAN:")) getString(R.string.mn_gran, getString(
                            More.G_LABELS.getOrElse(it.substring(5).toIntOrNull() ?: 0) { More.G_LABELS[0] }))
                    else Catalog.label(it).let { res -> if (res != 0) getString(res) else it }
                }
                sounds.event(76)
                val title = getString(if (kind == 3)
                    R.string.mn_local else R.string.mn_global)
                Overlay.list(this, title, labels) { index -> Core.reply(id, items[index]) }
            }
            4 -> Overlay.input(this, getString(R.string.mn_search), type) { query ->
                Core.reply(id, query)
            }
            2 -> history()
            7 -> practiceAsk(id, type)
        }
    }

    private fun autoOcrCheck() {
        val sinceNav = SystemClock.uptimeMillis() - navAt
        if (sinceNav < 1000L) {
            PerfLog.ocrNavSkip()
            main.removeCallbacks(autoOcrRun)
            // Reschedules for just past the 1000 ms quiet window after navigation, plus 50 ms of
            // slack; e.g. 300 ms after navigation the check runs again 750 ms later.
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
            // The same window is not re-OCRed within 8 seconds, so repeated checks on one stuck
            // screen trigger a single OCR.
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
        // Our own package and the system UI are never auto-OCRed.
        if (pkg == packageName || pkg == "com.android.systemui") return
        // Breadth-first count of readable nodes, stopping early once two are found
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.addLast(root)
        var seen = 0
        var readable = 0
        // Capped at 400 nodes so huge trees stay cheap; stopping at two readable nodes is enough,
        // since two or more never counts as sparse.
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
        // One readable node is only treated as sparse under the legacy flag or for a game package;
        // zero readable nodes is always sparse.
        val sparse = readable == 0 || (readable == 1 && (OcrFix99.legacy || isGamePkg(pkg)))
        if (readable < 2 && sparse) {
            setGameMode(true, "$pkg has $readable readable nodes")
            // Game mode is still set on every check, but OCR itself is throttled per package to
            // once per 8 seconds.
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

    private fun autoOcrSchedule() {
        ocrEnd()
        ocr.invalidate()
        OcrFix99.legacy = Core.flag("ocr99_legacy")
        if (noAutoOcr) return
        main.removeCallbacks(autoOcrRun)
        main.postDelayed(autoOcrRun, 1200L)
    }

    private fun burst97(now: Long): Boolean {
        val saved = lastGestureAt
        // Legacy mode accepts every gesture; otherwise the timestamp only advances when the burst
        // filter accepts it, so a rejected gesture leaves lastGestureAt untouched.
        if (burstLegacy) { lastGestureAt = now; return true }
        val ok = burst.accept(now)
        if (ok) lastGestureAt = now else lastGestureAt = saved
        return ok
    }

    private fun bursting(): Boolean {
        // True within 250 ms of navigation, and only while no scroll is outstanding.
        return SystemClock.uptimeMillis() - navAt < 250 &&
            StallLog.scrollsOut == 0
    }

    private fun calibSwipe(path: List<MotionEvent>, fingers: Int): Boolean {
        // Only steps 0..9 are calibration steps; -1 means calibration is off, so the swipe is not
        // consumed.
        if (calibStep !in 0..9 || fingers !in 1..16) return false
        // A swipe whose length cannot be measured is still consumed so it does not act as a normal
        // gesture, but the step does not advance.
        val dNorm = swipeMm(path, fingers) ?: return true
        Log.i("FSR-TIC", "calibration ${calibStep + 1}: %.1f mm".format(dNorm))
        (if (calibStep < 5) calibN else calibL).add(dNorm)
        calibStep++
        val msg = when {
            calibStep < 5 -> getString(R.string.calib_normal, calibStep + 1)
            calibStep < 10 -> getString(R.string.calib_long, calibStep - 4)
            else -> {
                // Reset before calibrating so later swipes are no longer captured even while the
                // result is spoken.
                calibStep = -1
                val hold = SwipeLength.calibrate(calibN, calibL)
                hold?.let { Core.set("hold_min_mm", it.toString()) }
                // Practice is left after 2.5 s so the result message can be heard first.
                main.postDelayed({ exitPractice() }, 2500)
                if (hold != null) getString(R.string.calib_done, hold)
                else getString(R.string.calib_fail)
            }
        }
        main.post { speech.speak(msg, true, 0, 0, 0) }
        return true
    }

    private var own: Any? = null
    @Volatile private var ownBroken = false
    private var ownChecked = false

    private fun checkOwnDelivers() {
        val og = own as OwnGestures? ?: return
        if (ownChecked || !og.active) return
        val seen = OwnGestures.events
        // If no touch events arrived shortly after, this device does not deliver them
        main.postDelayed({
            // Re-checked inside the callback because the recognizer may have been replaced or
            // stopped during the delay.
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

    private fun clean1(s: String): String = s.replace('\u001f', ' ')

    private fun click(id: Long, long: Boolean) {
        // A pending item selection takes a short click first; a long click always goes to the
        // node.
        if (!long && ItemActions.selected && ItemActions.performSelected(this)) return
        val n = node(id) ?: return
        val ok = try { n.performAction(
            if (long) AccessibilityNodeInfo.ACTION_LONG_CLICK
            else AccessibilityNodeInfo.ACTION_CLICK) } catch (e: Throwable) { false }
        // If the node refuses the action, a tap is injected at the centre of its on-screen bounds
        // instead.
        if (!ok) {
            val r = Rect(); n.getBoundsInScreen(r)
            main.post { tap(r.exactCenterX(), r.exactCenterY(), long) }
        }
    }

    private fun copyOf(e: AccessibilityEvent): AccessibilityEvent =
        if (Build.VERSION.SDK_INT >= 30) AccessibilityEvent(e) else AccessibilityEvent.obtain(e)

    private fun decide(e: AccessibilityEvent, k: Int, type: Int) {
        when (type) {
            1, 2, 3 -> { PerfLog.decide(); onSource(e, type) }
            4 -> if (k == 32) pkgChanged(e.packageName)
            5 -> Core.text(
                e.isPassword, e.beforeText?.toString(), e.text.firstOrNull()?.toString(),
                e.fromIndex, e.addedCount, e.removedCount)
            6 -> notification(e)
            7 -> { PerfLog.decide(); joined(e)?.let { Core.announce(it) } }
            11 -> { PerfLog.decide(); onSource(e, -1) }
            else -> {}
        }
    }

    private fun deepest(top: AccessibilityNodeInfo, x: Int, y: Int, r: Rect, depth: Int): AccessibilityNodeInfo? {
        // Depth is capped at 64 to bound recursion on deep or cyclic trees.
        if (depth > 64) return null
        top.getBoundsInScreen(r)
        if (!top.isVisibleToUser || !r.contains(x, y)) return null
        // Children are tried last to first so the topmost drawn child wins the hit test; the
        // shared Rect is overwritten at each level.
        for (i in top.childCount - 1 downTo 0) {
            val c = Walker.child(top, i) ?: continue
            val hit = deepest(c, x, y, r, depth + 1)
            if (hit != null) return hit
        }
        return top
    }

    private fun dtActivate() {
        dtActivateAt = System.nanoTime()
        when (dtGate.doubleTapEnd(SystemClock.uptimeMillis())) {
            // The click sound may be held back by DT_HOLD_MS and played only if the gate still
            // allows it when dtRun runs.
            DtClickGate.Act.WAIT -> main.postDelayed(dtRun, DT_HOLD_MS)
            DtClickGate.Act.PLAY_NOW -> dtClickSound()
            else -> {}
        }
    }

    private fun dtClickSound() {
        if (Core.flag("sounds_on") && !sounds.playMixed(2))
            soundH.post { sounds.play(2) }
    }

    private fun earlyArm(r: IntArray) {
        // Needs Android 11 (API 30) or later; on older versions nothing is armed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // If the region cannot be set, arming is cancelled by zeroing the timestamp.
        if (!passRegionSet(r)) { earlyArmAt = 0; return }
        earlyArmAt = SystemClock.uptimeMillis()
        StallLog.note("pass-through: item area ${r.contentToString()} armed early " +
            "(silent) while the injected tap is checked")
        main.removeCallbacks(earlyTick)
        main.postDelayed(earlyTick, 250)
    }

    internal fun earlyDisarm(why: String) {
        // Zero means nothing is armed, so repeated disarms are harmless.
        if (earlyArmAt == 0L) return
        val held = SystemClock.uptimeMillis() - earlyArmAt
        earlyArmAt = 0L
        main.removeCallbacks(earlyTick)
        // If pass-through has since been fully enabled for this region, the region is kept and
        // only the early timer is dropped.
        if (pass.on && passRegionOn) return
        passRegionClear()
        StallLog.note("pass-through: early item area closed ($why) after $held ms")
    }

    @Volatile private var earlyK = 0
    @Volatile private var earlyAt = 0L

    private fun earlyEarcon(k: Int): Long {
        // Only gesture kinds 1..4 have predictions, and the core must be ready; 0 means nothing
        // was played.
        if (k !in 1..4 || !Core.ready) return 0L
        val pk = Core.predictEarcon(k)
        if (pk < 0) return 0L
        // Falls back to the sound handler, stopping the previous sound so earcons do not pile up.
        if (!sounds.playMixed(pk, earcon = true))
            soundH.post {
                sounds.stopLast()
                sounds.play(pk)
            }
        val t = System.nanoTime()
        // The time and earcon are kept so the later real result can be matched against this early
        // one.
        earlyAt = t; earlyK = pk
        return t
    }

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

}
