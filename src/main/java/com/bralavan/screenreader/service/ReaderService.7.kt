package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.UserManager
import android.util.Log
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.bralavan.screenreader.App
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core

class ReaderService : AccessibilityService(), Core.Effects {

    lateinit var actions: Actions

    @Volatile private var burstLegacy = false

    lateinit var device: DeviceState

    private lateinit var fx: Handler

    @Volatile private var gameMode = false

    @Volatile private var holdBroken = false

    // whether the swipe-and-hold watch flag is currently set on the service info
    @Volatile private var holdsOn = false

    @Volatile private var hoverAt = 0L

    @Volatile private var hoverMoveAt = 0L

    @Volatile private var hoverX = 0f

    @Volatile private var hoverY = 0f

    @Volatile var keepAlive: MediaKeepAlive? = null

    @Volatile private var lastSrc = 1

    @Volatile var lastSwipePctAt = 0L

    var mic: MicWatch? = null

    @Volatile private var navAt = 0L

    lateinit var ocr: Ocr

    @Volatile var ocrDt = false
        private set

    // own-gesture recognizer
    private var own: Any? = null

    @Volatile var readerActive = false

    @Volatile var screenH = 0

    @Volatile var screenW = 0

    lateinit var sounds: Sounds

    lateinit var speech: Speech

    @Volatile var speechMuted = false

    @Volatile private var touchEndAt = 0L

    @Volatile private var touchStartAt = 0L

    lateinit var walker: Handler

    var soundH: Handler? = null

    val main = Handler(Looper.getMainLooper())

    private val w: Walker

    @Volatile var progressOn = false
        private set

    @Volatile private var earlySpeakOn = false

    private val HOLD_NAMES: Array<String>

    @Volatile private var holdAssignedIds: Set<Int> = emptySet()

    @Volatile var lastSwipePct = 0

    internal val tapJob: OcrTap100.Coalesce

    private val rescanJob: OcrTap100.Coalesce

    @Volatile private var hoverIdx = -1

    internal fun tapWhenFree(
        g: Int, x: Float, y: Float, n: Int, pkg: String,
        order: List<OcrTap100.Style>, i: Int, asked: Long
    ) {
        // Each tap request carries a generation g from tapJob; a newer request makes older ones
        // stale, so every delayed step rechecks it before acting.
        if (!tapJob.current(g)) {
            return
        }
        // Zero means the finger is free and the tap can go now; a negative wait is retried every
        // 30 ms, a positive one is waited out exactly.
        val touchWait = OcrTap100.touchWait(SystemClock.uptimeMillis(), touchStartAt, touchEndAt, asked)
        if (touchWait != 0L) {
            main.postDelayed(
                { tapWhenFree(g, x, y, n, pkg, order, i, asked) },
                if (touchWait < 0L) 30L else touchWait
            )
            return
        }
        // The diagnostic line is written once per request, on the first style only, not on every
        // fallback attempt.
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
        val st = order[i]
        // Styles are tried in the given order; after each dispatch the screen gets 600 ms to
        // settle before an OCR probe checks whether anything changed.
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

    private fun userUnlocked(): Boolean {
        var unlocked = true
        try {
            val users = getSystemService(UserManager::class.java)
            // Only a UserManager that reports the user as locked yields false; a missing service
            // or any exception counts as unlocked.
            unlocked = !(users != null && !users.isUserUnlocked)
        } catch (e: Throwable) {
        }
        return unlocked
    }

    /**
     * Waits up to 8 retries of 250 ms (about 2 s) for OCR to become idle; if it is still busy,
     * done gets null rather than a guess.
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
            // The callback is stored before the run so the probe result can reach the tap that
            // asked for it.
            ocr.probeDone = done
            StallLog.note("ocr rescan: reason=tap (probe)")
            ocr.rescan = "tap"
            ocr.probe = true
            // The region string spans the full 0..100000 range, so the probe rescans the whole
            // screen.
            ocr.run(0, 0L, "0 0 100000 100000")
        }
    }

    private fun webNav(nodeId: Long, dir: Int, kind: Int) {
        val info = node(nodeId)
        val args = Bundle()
        // kind is clamped into HTML's index range, so out-of-range values pick the first or last
        // element type.
        args.putString("ACTION_ARGUMENT_HTML_ELEMENT_STRING", HTML[kind.coerceIn(0, HTML.size - 1)])
        var moved = false
        if (info != null) {
            val action = if (dir > 0) 1024 else 2048
            try {
                moved = info.performAction(action, args)
            } catch (e: Throwable) {
            }
        }
        // When there is no node or the node refuses the move, navigation is handed to Core with
        // the same kind.
        if (!moved) {
            Core.call(1, 0L, kind)
        }
    }

    fun activeRoot(): AccessibilityNodeInfo? {
        var info: AccessibilityNodeInfo? = null
        try {
            info = rootInActiveWindow
        } catch (e: Throwable) {
        }
        return info
    }

    fun applyEarlySpeak() {
        earlySpeakOn = Core.get("early_speak") != "0"
    }

    fun applyGesture97() {
        burstLegacy = Core.flag("gesture_burst_legacy")
    }

    /**
     * Only from API 31 and once Core is ready; earlier calls change nothing, including
     * holdAssignedIds.
     */
    fun applyHoldWatch() {
        if (Build.VERSION.SDK_INT >= 31 && Core.ready) {
            val ids: Set<Int> = try {
                val names = Core.gestureNames().split('\n').toSet()
                // A direction counts as assigned only if its SR_1_<name>_HOLD gesture exists and
                // has a non-empty action list; stored ids are 1-based indexes into HOLD_NAMES.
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
            // The hold watch stays off while the own recognizer is active, since that recognizer
            // sees the touches itself.
            if (!holdBroken) {
                val current = own as OwnGestures?
                if ((current == null || !current.active) && (practiceNow() || holdAssignedIds.isNotEmpty())) {
                    on = true
                }
            }
            // Skips rewriting serviceInfo when the flag already matches, so repeated calls are
            // cheap.
            if (on == holdsOn) {
                return
            }
            try {
                // serviceInfo is read, changed and written back under the shared lock so
                // concurrent flag edits elsewhere are not lost.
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

    fun applyOwnGestures() {
        if (Build.VERSION.SDK_INT < 34) {
            return
        }
        val on = Core.flag("own_gestures")
        try {
            synchronized(MixMode.infoLock) {
                val info = serviceInfo
                if (info != null) {
                    // Own gestures on clears flag bit 0x1000 and off sets it; the info is only
                    // written back when the bits actually change.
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
            Core.setFlag("own_no_still_hold", true)
        } catch (e: Throwable) {
        }
        // Starting the recognizer can fail; own stays null then, so the next block can restore the
        // system gesture flag.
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
        // Falls back to Android gesture handling by setting 0x1000 again whenever the recognizer
        // was wanted but could not start.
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
        // Runs last because the hold watch depends on whether the recognizer ended up active.
        applyHoldWatch()
    }

    fun applyProgress() {
        progressOn = Core.get("progress_sound") == "1" && !fastMode()
    }

    public override fun attachBaseContext(base: Context) {
        super.attachBaseContext(App.wrap(base))
    }

    fun engineStatus(): String {
        val current = own as OwnGestures?
        val wanted = Build.VERSION.SDK_INT >= 34 && Core.flag("own_gestures")
        var touchExplore = false
        try {
            touchExplore = (getSystemService("accessibility") as AccessibilityManager).isTouchExplorationEnabled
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

    fun ensureOwnGestures(): Boolean {
        if (Build.VERSION.SDK_INT < 34) {
            return false
        }
        // Turns the setting on and tells the user once; if the setting is already on, only a
        // missing recognizer is started again.
        if (!Core.flag("own_gestures")) {
            Core.setFlag("own_gestures", true)
            applyOwnGestures()
            ServiceText.say(this, R.string.own_g_auto, "getString(...)", true, false)
        } else if (own == null) {
            applyOwnGestures()
        }
        return true
    }

    fun exploreAt(x: Int, y: Int) {
        if (ocrHover(x, y, true)) {
            return
        }
        walker.post { exploreNode(x, y) }
    }

    fun fastMode(): Boolean = Core.get("fast_mode") != "0"

    fun lastNavAt(): Long = navAt

    fun markSource(lastSrc: Int) {
        this.lastSrc = lastSrc
    }

    fun ocrHover(x: Int, y: Int, force: Boolean): Boolean {
        val fix = OcrFix102
        // Hover reading over OCR text only works when OCR results are shown and the legacy path is
        // off; otherwise false lets node exploration take over.
        if (!fix.legacy && ocrDt) {
            val items = ocr.shownItems() ?: return false
            val point = realDisplay()
            val shot = OcrFix99
            val pt = shot.toGesture(1.0f, 1.0f, shot.shotW, shot.shotH, point.x, point.y, shot.shotFromWindow)
            // Touch coordinates are divided by the screenshot-to-gesture scale to land in
            // screenshot pixels, where the OCR boxes live.
            val shotX = (x / pt.sx).toInt()
            val shotY = (y / pt.sy).toInt()
            // The last argument, 12, is the tolerance passed to itemAt; a negative index means no
            // item at that point.
            val idx = fix.itemAt(items.first, shotX, shotY, 12)
            if (idx < 0) {
                if (force) {
                    hoverIdx = -1
                }
                return false
            }
            val now = SystemClock.uptimeMillis()
            // Staying on the same item within 3 s only refreshes the timestamp, so moving the
            // finger inside one word does not repeat it.
            if (idx == hoverIdx && !force && now - hoverAt < 3000L) {
                hoverAt = now
                return true
            }
            val text = fix.itemText(items.third, idx) ?: return false
            val boxes = items.first
            hoverIdx = idx
            hoverAt = now
            // Boxes hold four numbers per item, so item idx starts at idx*4; the stored hover
            // point is that box's center.
            val at = idx * 4
            hoverX = (boxes[at] + boxes[at + 2]) / 2.0f
            hoverY = (boxes[at + 1] + boxes[at + 3]) / 2.0f
            StallLog.note("ocr hover: item " + (idx + 1) + " \"" + text.take(40) + "\" at " + x + "," + y)
            main.post { speakHover(text) }
            return true
        }
        return false
    }

    fun ocrHoverMove(x: Int, y: Int) {
        if (ocrDt && gameMode) {
            val now = SystemClock.uptimeMillis()
            // Hover moves are throttled to one lookup per 60 ms.
            if (now - hoverMoveAt < 60L) {
                return
            }
            hoverMoveAt = now
            ocrHover(x, y, false)
        }
    }

    fun ocrRescan(reason: String, awake: Boolean) {
        if (!Core.flag("ocr_on")) {
            return
        }
        // rescanJob.next() starts a new generation, so any rescan still queued from before is
        // dropped.
        ocrRescanTry(reason, awake, rescanJob.next(), 0)
    }

    fun ocrShown(ocrDt: Boolean) {
        this.ocrDt = ocrDt
        main.post { ocrShownChanged() }
    }

    companion object {
        private val HTML = arrayOf("HEADING", "LINK", "BUTTON", "CONTROL", "LIST", "TABLE", "LANDMARK")
    }
}
