package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateUtils
import android.util.Log
import android.view.MotionEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/** The screen reader's accessibility service. */
class ReaderService : AccessibilityService(), Core.Effects {

    companion object {
        @Volatile var instance: ReaderService? = null

        /** The service class registered in the manifest. */
        @JvmStatic var hostClass: Class<*> = ReaderService::class.java
    }

    @Volatile private var appChangeAt = 0L

    @Volatile private var dtActivateAt = 0L

    @Volatile private var gameMode = false

    private var lastAppPkg: CharSequence? = null // last open app, for app-switch earcon

    @Volatile private var lastSwipePctAt = 0L

    private var lastTypeSnd = 0L

    @Volatile private var navAt = 0L

    @Volatile private var ocrDt = false

    private var own: Any? = null

    @Volatile private var practicing = false

    @Volatile private var swipeAt = 0L

    private lateinit var soundH: Handler

    private val main = Handler(Looper.getMainLooper())

    private val w = Walker()

    private val handles = Windows()

    private val dt = DoubleTapWatch()

    private val dtRun = Runnable { dtClickSound() }

    private val dtGate = DtClickGate()

    @Volatile private var holdAssignedIds: Set<Int> = emptySet()

    @Volatile private var lastSwipePct = 0

    internal val tapMemory: OcrTap100.Memory by lazy { OcrTap100.Memory() }

    private val passPkgs: HashSet<String> by lazy { HashSet<String>() }

    private val walkGate = WalkGate()

    private val fullQueued: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()

    private val notifSummaryLegacy: Boolean
        get() = Core.flag("notif_summary_legacy")

    // op: 1 select, 2 copy, 3 cut, 4 paste; falls back to the input focus when the node is not editable
    private fun edit(id: Long, op: Int, start: Int, end: Int) {
        // A non-editable node falls back to the input focus of the active window; with neither
        // there is nothing to act on, so the call does nothing.
        val target = node(id)?.takeIf { it.isEditable }
            ?: (try { rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) } catch (_: Throwable) { null })
            ?: return
        // Any failure from the node actions is swallowed, so a stale or recycled node costs the
        // edit but never the service.
        try {
            when (op) {
                1 -> {
                    val args = Bundle()
                    args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, start)
                    args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, end)
                    target.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args)
                }
                2, 3 -> {
                    // The selection is set only when it differs from the wanted range, compared as
                    // min and max so a reversed start and end still count as a match.
                    if (target.textSelectionStart != minOf(start, end) || target.textSelectionEnd != maxOf(start, end)) {
                        val args = Bundle()
                        args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, start)
                        args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, end)
                        target.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args)
                    }
                    target.performAction(if (op == 2) AccessibilityNodeInfo.ACTION_COPY else AccessibilityNodeInfo.ACTION_CUT)
                    // Only cut plays a sound here; copy stays silent.
                    if (op == 3) getSounds().event(74)
                }
                4 -> {
                    Paste69.into(this, target)
                    getSounds().event(75)
                }
            }
        } catch (_: Throwable) {
        }
    }

    private fun exitPractice() {
        // When neither practice flag nor the local state says practice is on, the overlay is just
        // hidden; toggling in that state would turn practice on instead of off.
        if (!practicing && !Core.flag("practice_mode")) {
            Overlay.practiceHide()
            return
        }
        Core.run(JSONObject().put("type", "PRACTICE_TOGGLE").toString(), false)
    }

    // Run by exploreAt: start a walk from the deepest node under the point.
    private fun exploreAtNow(x: Int, y: Int) {
        val seed = nodeAt(x, y) ?: return
        // The walker is cleared first so the new walk starts from the touched node alone, at depth
        // 0.
        w.reset()
        w.add(seed.first, 0, handles.getOrPut(seed.second), seed.second)
        w.send(1, seed.second, false)
    }

    private fun extraEarcons(event: AccessibilityEvent, type: Int) {
        when (type) {
            AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                if (EarconRules.isToggle(event.className)) {
                    // A toggle click tells the gate it came from a toggle, cancels any pending
                    // double-tap click sound and stamps the activation time, so the checked or
                    // unchecked cue replaces the plain click.
                    val act = dtGate.click(true, SystemClock.uptimeMillis())
                    main.removeCallbacks(dtRun)
                    dtActivateAt = System.nanoTime()
                    val cue = if (event.isChecked) 92 else 93
                    if (act == DtClickGate.Act.CUT) {
                        // When the mixed play fails, the last sound is stopped and the cue
                        // replayed on the sound thread so it is still heard.
                        if (Core.flag("sounds_on") && !getSounds().playMixed(cue, isCue = true)) {
                            soundH.post {
                                getSounds().stopLast()
                                getSounds().play(cue)
                            }
                        }
                    } else {
                        getSounds().event(cue)
                    }
                } else if (dtGate.click(false, SystemClock.uptimeMillis()) == DtClickGate.Act.PLAY_NOW) {
                    main.removeCallbacks(dtRun)
                    dtClickSound()
                }
            }
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED -> {
                // Password input plays the typing sound on every addition, ahead of the 35 ms
                // throttle.
                if (event.isPassword && event.addedCount > 0) {
                    getSounds().event(90)
                    return
                }
                val now = SystemClock.uptimeMillis()
                // Text changes closer than 35 ms apart play no sound, so a burst of changes gives
                // one sound.
                if (now - lastTypeSnd < 35L) return
                lastTypeSnd = now
                // Only one or two added characters count as typing; a larger insert, such as a
                // paste, plays nothing.
                if (event.addedCount > 0 && event.addedCount <= 2) {
                    getSounds().event(90)
                } else if (event.removedCount > 0 && event.addedCount == 0) {
                    getSounds().event(74)
                }
            }
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                val pkg = event.packageName
                if (pkg != null) {
                    val last = lastAppPkg
                    // The switch earcon needs a known previous app, a different package and a
                    // package that is not system UI.
                    if (last != null && pkg != last && !EarconRules.isSystemUi(pkg)) {
                        appChangeAt = System.nanoTime()
                        getSounds().event(94)
                    }
                }
                // System UI never becomes the last app, so going from an app through system UI
                // back to the same app plays no switch earcon.
                if (pkg != null && !EarconRules.isSystemUi(pkg)) lastAppPkg = pkg
            }
            AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED -> {
                // Only a real range plays the selection sound; a bare cursor move, with equal
                // indices, does not.
                if (event.fromIndex >= 0 && event.toIndex >= 0 && event.fromIndex != event.toIndex) {
                    getSounds().event(91)
                }
            }
        }
    }

    private fun fgPkg(): String {
        var pkg: String? = null
        try {
            val win = windows.firstOrNull {
                it.type == AccessibilityWindowInfo.TYPE_APPLICATION && (it.isActive || it.isFocused)
            }
            pkg = win?.root?.packageName?.toString()
        } catch (_: Throwable) {
        }
        // Falls back to the active window root, and to "?" when there is no package at all, so the
        // result is never null.
        if (pkg == null) pkg = rootInActiveWindow?.packageName?.toString() ?: "?"
        return pkg
    }

    private fun fullRefresh(gid: Int) {
        if (handles.get(gid) != null) {
            // -1 means the walk is stuck: the refresh is parked once and retried after stuckMs; a
            // positive value is a wait in ms before trying again.
            val check = walkGate.fullWait(SystemClock.uptimeMillis(), navAt)
            if (check == -1L) {
                if (walkGate.park(gid)) {
                    getWalker().postDelayed({ if (walkGate.unpark(gid)) fullRefresh(gid) }, walkGate.stuckMs)
                }
                return
            }
            if (check > 0L) {
                getWalker().postDelayed({ fullRefresh(gid) }, check)
                return
            }
        }
        // The id leaves the queued set before the refresh, so a new request during it can queue
        // again.
        fullQueued.remove(gid)
        if (!refresh(gid, 0)) requestRefresh(gid, 0)
    }

    private fun gesture(id: Int): Boolean {
        val paused = C22.paused()
        // While paused only double tap, 17, and long press, 18, get through; other gestures are
        // reported as handled so the system does nothing with them.
        if (paused && id != 17 && id != 18) return true
        val t0 = System.nanoTime()
        // Any gesture cancels a pending double-tap click sound before being routed.
        dt.other()
        main.removeCallbacks(dtRun)
        dtGate.cancel()
        // A selected item takes the double tap.
        if (id == 17 && ItemActions.selected) {
            getActions().runBlock { ItemActions.performSelected(this@ReaderService) }
            return true
        }
        // Double tap and long press on an OCR item go to the core.
        if (ocrDt && (id == 17 || id == 18)) {
            StallLog.note("ocr: double tap id=$id -> activate OCR item")
            Core.runNamed(if (id == 17) "READER_ACTIVATE" else "READER_LONG_PRESS")
            return true
        }
        // The early earcon is skipped in practice mode, where gestures are not meant to act.
        val pEarly = if (practiceNow()) 0L else earlyEarcon(id)
        // Up to here the gesture runs even when the core is not ready; from here it is left to the
        // system.
        if (!Core.ready) return false
        if (id <= 0) return false
        markSource(0)
        // ids 1..4 are swipes
        if (id in 1..4) swipeAt = SystemClock.uptimeMillis()
        if (Timing.ON) Timing.gesture()
        // Speech stops before the early speech and the core handle the gesture, so the old
        // utterance does not overlap the new one.
        getSpeech().stopNow()
        val eTi = earlySpeak(id)
        PerfLog.gesture(id)
        StallLog.setGid(id)
        onNav(t0)
        if (eTi != 0L) StallLog.spokeEarly(eTi)
        if (pEarly != 0L) StallLog.earcon(pEarly)
        getDevice().tickTime()
        dt.other()
        val handled = Core.gesture(id)
        if (gameMode) navRescanCheck(id)
        PerfLog.gestureRecognized()
        val own = this.own as OwnGestures?
        Log.i("FSR-TIC", "system onGesture id=$id (own engine registered=${own != null && own.active})")
        return handled
    }

    private fun hasProgress(n: Notification): Boolean {
        val extras = n.extras ?: return false
        // A notification counts as progress when it has a positive maximum or is indeterminate.
        return extras.getInt("android.progressMax", 0) > 0 || extras.getBoolean("android.progressIndeterminate", false)
    }

    private fun history() {
        val array =
            try {
                // A null or malformed history becomes an empty list, which falls back to reading
                // the last notification.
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
                // Times are given relative to now, in whole minutes at the finest.
                val ago = DateUtils.getRelativeTimeSpanString(o.optLong("t"), System.currentTimeMillis(), 60000L).toString()
                listOf(o.optString("app"), o.optString("title"), o.optString("text"), ago)
                    .filter { !it.isBlank() }
                    .joinToString(", ")
            }
        Overlay.list(this, getString(R.string.nt_history), rows, { pick: Int -> Core.speak(rows[pick], true, true) })
    }

    private fun holdAssigned(): Boolean =
        try {
            Core.gestureNames().split('\n').any { name ->
                HoldSwipes.isHold(name) && Core.gestureActions(name).let { !it.isBlank() && it != "[]" }
            }
        } catch (_: Throwable) {
            false
        }

    private fun holdWanted(id: Int): Boolean = practiceNow() || id in holdAssignedIds

    private fun isGamePkg(pkg: String): Boolean =
        try {
            val ai = packageManager.getApplicationInfo(pkg, 0)
            ai.category == ApplicationInfo.CATEGORY_GAME || ai.flags and ApplicationInfo.FLAG_IS_GAME != 0
        } catch (_: Throwable) {
            false
        }

    private fun isIme(pkg: CharSequence): Boolean {
        val def =
            runCatching {
                Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            }.getOrNull() ?: return false
        // The default input method is stored as package/class, so only the part before the slash
        // is compared.
        return def.substringBefore('/') == pkg.toString()
    }

    private fun joined(event: AccessibilityEvent): String? {
        val texts = event.text
        if (texts.isEmpty()) return event.contentDescription?.toString()
        val sb = StringBuilder()
        for (t in texts) {
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(t)
        }
        // Joined text that is only whitespace gives null rather than an empty string.
        return sb.toString().takeIf { it.isNotBlank() }
    }

    private fun longSwipe(events: List<MotionEvent>, id: Int): Boolean {
        val mm = swipeMm(events, id) ?: return false
        val dm = resources.displayMetrics
        val xs = FloatArray(events.size) { events[it].x }
        val ys = FloatArray(events.size) { events[it].y }
        val percent = SwipeLength.percent(id, xs, ys, dm.widthPixels, dm.heightPixels)
        // A swipe is long only at 32 mm or more and 22% or more of the screen, as the log line
        // states.
        val isLong = SwipeLength.isLongMm(mm, 32.0f, percent)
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
        if (OcrFix99.Rescan.navNeeds(gameMode && !OcrFix99.legacy, ocrDt, id in 1..4)) {
            ocrRescan("nav", false)
        }
    }

    // The upper 32 bits of a node id hold its window id.
    internal fun node(id: Long): AccessibilityNodeInfo? = handles.get((id shr 32).toInt())?.get(id)

    private fun nodeAt(x: Int, y: Int): Pair<AccessibilityNodeInfo, Int>? {
        val wins =
            try {
                // Windows are checked from the highest layer down so the topmost window under the
                // point wins.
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

    private fun notification(event: AccessibilityEvent) {
        val n = event.parcelableData as? Notification
        // Without a Notification object, the event text alone is spoken.
        if (n == null) {
            joined(event)?.let { Core.speak(it, true, true) }
            return
        }
        val pkg = event.packageName?.toString() ?: ""
        // This app's own call notification is read after a short delay unless it is to be skipped.
        if (pkg == packageName && n.category == Notification.CATEGORY_CALL
            && !Core.flag("own_call_legacy")) {
            // The skip check runs both now and after the 900 ms delay, since the call screen may
            // show up in between.
            if (OwnCall15.skipNow(MixMode.ownCallScreenAt, SystemClock.uptimeMillis())) return
            val text = joined(event)
            main.postDelayed({
                if (!OwnCall15.skipNow(MixMode.ownCallScreenAt, SystemClock.uptimeMillis())) {
                    notificationOf(n, pkg, text)
                }
            }, 900L)
            return
        }
        notificationOf(n, pkg, joined(event))
    }
}
