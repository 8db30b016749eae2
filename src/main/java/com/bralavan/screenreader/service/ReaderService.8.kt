package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Notification
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import deferred.TapPointRunnable
import org.json.JSONObject

    fun ocrTap(ocrTapX: Float, ocrTapY: Float) {
        var tapX = ocrTapX
        var tapY = ocrTapY
        // A recent hover over an OCR item wins over the given point.
        if (!OcrFix102.legacy && hoverIdx >= 0 && hoverAt > swipeAt && SystemClock.uptimeMillis() - hoverAt < 15000L) {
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
        val tapNumber = if (OcrFix97.sameItem(tapX, tapY, this.ocrTapX, this.ocrTapY, now - ocrTapAt)) ocrTapN + 1 else 0
        ocrTapN = tapNumber
        this.ocrTapX = tapX
        this.ocrTapY = tapY
        ocrTapAt = now
        val pt = OcrFix97.tapPoint(tapNumber, tapX, tapY, OcrFix97.lastMap, true)
        passTarget = passTargetFor(tapX, tapY, pt.x, pt.y)
        if (pt.raw) {
            StallLog.note("ocr tap #${tapNumber + 1}: trying the unmapped window point ${pt.x.toInt()},${pt.y.toInt()}" +
                " (mapped was ${tapX.toInt()},${tapY.toInt()})")
        }
        // These flags are read again on every tap, so changing one takes effect at the next tap.
        OcrFix99.legacy = Core.flag("ocr99_legacy")
        if (!Core.flag("tap100_legacy") && !OcrFix99.legacy) {
            val job = tapJob.next()
            val pkg = fgPkg()
            val startedAt = SystemClock.uptimeMillis()
            // The tap counts as busy for 8 s from its start. passEnd resets this to 0.
            tapBusyUntil = 8000L + startedAt
            // Packages remembered as needing real touches skip the synthetic tap entirely,
            // although the busy time has already been set.
            if (!OcrFix102.legacy && passPkgs.contains(pkg)) {
                StallLog.note("ocr tap: $pkg takes only real touches (remembered) -> direct touch")
                passStart("remembered for $pkg")
                return
            }
            OcrFix104.legacy = Core.flag("ocr104_legacy")
            OcrFix103.legacy = Core.flag("ocr103_legacy")
            val target = passTarget
            if (!pass.on && target != null &&
                OcrFix104.armEarly(Build.VERSION.SDK_INT, true, false, OcrFix103.legacy, OcrFix102.legacy)
            ) {
                earlyArm(target)
            }
            val styles = OcrTap100.order(tapMemory.get(pkg))
            tapWhenFree(job, pt.x, pt.y, tapNumber, pkg, styles, 0, startedAt)
            return
        }
        main.postDelayed(TapPointRunnable(this, pt, tapNumber, 1), 60L)
        if (!OcrFix99.legacy) {
            ocr.invalidate()
            for (plan in OcrFix99.Rescan.afterTap()) {
                // Each rescan is offset by the same 60 ms as the tap, so a plan delay of 200 runs
                // 260 ms after this call and always after the tap itself.
                main.postDelayed(RescanRunnable(this, plan), plan.delayMs + 60L)
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (!readerActive || !Core.ready) return
        val t = event.eventType
        PerfLog.eventRecv(t)
        // Text changes that are still being composed by the keyboard are dropped before they can
        // affect anything else.
        if (t == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED && ImeCompositionFilter.skipComposing(event)) return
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
                if (walkGate.touchEnd()) walker.post(releaseParked)
                if (dt.end(SystemClock.uptimeMillis())) dtActivate()
            }
        }
        // This runs after the when block, so the touch-start bookkeeping there already has the new
        // time.
        if (t == AccessibilityEvent.TYPE_TOUCH_INTERACTION_START) {
            // A new touch drops any hold left from an earlier swipe, so a stale hold can never
            // fire.
            pendingHold = 0
            // A new touch cuts the current speech.
            sounds.warm()
            speech.stopNow()
            checkOwnDelivers()
        } else if (t == AccessibilityEvent.TYPE_TOUCH_INTERACTION_END && pendingHold > 0) {
            val id = pendingHold
            // The pending id is cleared before posting, so one swipe-and-hold is reported at most
            // once.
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
            if (n != null && !progressTick(event.packageName?.toString().orEmpty(), n)) {
                sounds.event(59)
            }
        }
        if ((t == AccessibilityEvent.TYPE_VIEW_SELECTED
                || t == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            && progressOn && ProgressTone.isProgressClass(event.className)
        ) progress(event)
        // Content hash of the event: class name, first text and description.
        val className = event.className
        val firstText = event.text.firstOrNull()
        // Kotlin's hashCode on a null value gives 0, so a missing text or description adds nothing
        // to the hash. Int overflow wraps silently, which is acceptable because the value is only
        // compared, never decoded.
        val hash = className.hashCode() * 31 +
                firstText.hashCode() * 17 +
                event.contentDescription.hashCode()
        if (t == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
            // Fields after the window and start index are joined with U+001F.
            Core.call(
                15,
                event.windowId,
                event.fromIndex,
                "${event.toIndex}\u001f${if (event.isPassword) 1 else 0}\u001f" +
                    (event.text.firstOrNull()?.toString().orEmpty())
            )
        }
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
        // The screen is pushed again because a configuration change such as rotation can change
        // the layout.
        if (readerActive) pushScreen()
    }

    override fun onDestroy() {
        readerStop()
        // The host is cleared only if it still points to this instance, so a newer service is not
        // dropped.
        if (MixMode.host === this) MixMode.host = null
        super.onDestroy()
    }

    override fun onEffect(kind: Int, value: Long, first: Int, second: Int, text: String?) {
        when (kind) {
            1 -> if (text != null && speechMuted) {
                // While speech is muted nothing is spoken. Only ids at or above 1073741824 (2^30)
                // are still reported as done, so whatever waits on them is released.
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
                if (ItemActions.selected) ItemActions.clear(this)
                previewFor(value)
                focus.request(value, first != 0)
            }
            5, 6 -> walker.post(AskRunnable(this, value, kind, 0))
            7 -> fx.post(AskRunnable(this, value, first, 1))
            8 -> requestRefresh(first, second)
            9 -> walker.post(ServiceActionRunnable(this, 4))
            10 -> if (text != null) {
                try {
                    // The JSON is parsed only for logging. Any failure is swallowed, and
                    // actions.run still receives the text.
                    val type = JSONObject(text).optString("type")
                    if (type.length > 0) PerfLog.action(type)
                } catch (_: Throwable) {}
                actions.run(text)
            }
            11 -> if (text != null) main.post(ReaderTextRunnable(this, text, 1))
            12 -> if (text != null) ocr.run(first, value, text)
            13 -> main.post(IntPairRunnable(this, first, second, 3))
            14 -> fx.post(ServiceCallRunnable(first, this, 6))
            15 -> when (first) {
                1 -> {
                    speech.apply()
                    main.post(ServiceActionRunnable(this, 5))
                }
                2 -> soundH.post(ServiceActionRunnable(this, 6))
            }
            16 -> walker.post { onWalkEffect(value, first, second) }
            17 -> main.post(EffectTextRunnable(this, first, value, text, 1))
            18 -> walker.post(ServiceTextRunnable(this, value, first, second, text))
            else -> {}
        }
    }

    override fun onInterrupt() {
        if (readerActive) {
            try {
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
        if (KeyCommands.onKey(this, event)) return true
        return super.onKeyEvent(event)
    }

    fun onNav(gestureId: Long) {
        navAt = SystemClock.uptimeMillis()
        walkGate.gesture()
        StallLog.gesture(gestureId)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        MixMode.host = this
        if (MixMode.isOn(this)) {
            readerStart()
        } else {
            MixMode.applyFlags(this, false)
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        readerStop()
        // This uses the same identity check as onDestroy, so whichever of the two runs second
        // finds nothing to clear.
        if (MixMode.host === this) MixMode.host = null
        return super.onUnbind(intent)
    }

    fun ownActivate(hold: Boolean): Boolean {
        val practicing = this.practicing
        if (!practicing && !Core.flag("practice_mode")) {
            Log.i("FSR-TIC", "gesture: own double tap" + (if (hold) " and hold" else ""))
            if (!hold && ItemActions.selected) {
                actions.runBlock { ItemActions.performSelected(this) }
                return true
            }
            if (ocrDt && !OcrFix102.legacy) {
                StallLog.note("ocr: double tap (own engine) -> activate OCR item")
                Core.runNamed(if (hold) "READER_LONG_PRESS" else "READER_ACTIVATE")
                return true
            }
            var info: AccessibilityNodeInfo? = null
            try {
                info = findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY)
            } catch (_: Throwable) {}
            var done = false
            // Without an accessibility focus, false lets the caller handle the double tap another
            // way.
            if (info == null) return false
            val action = if (hold) AccessibilityNodeInfo.ACTION_LONG_CLICK else AccessibilityNodeInfo.ACTION_CLICK
            // Walk up at most six ancestors to find one that takes the action.
            var depth = 0
            while (depth < 6 && info != null) {
                // A node is used if it has the clickable or long-clickable property, or if it
                // lists the action. Otherwise the loop moves to its parent.
                if (if (hold) !info.isLongClickable else !info.isClickable) {
                    if (info.actionList.none { it.id == action }) {
                        // If reading the parent throws, info becomes null and the loop ends, so
                        // false is returned.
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
                // Only one node is tried. A failed performAction does not move on to the
                // ancestors.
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

    fun ownGesture(gesture: Int) {
        // Names are looked up by index in a newline-separated list. An index outside the list
        // gives "?".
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
            // An unknown name makes indexOf return -1, so holdId is 0 and fails the 1..16 check.
            val holdIndex = HOLD_NAMES.indexOf(name.removePrefix("SR_1_"))
            val holdId = holdIndex + 1
            val stroke = (own as OwnGestures?)?.stroke
            if (holdId in 1..16 && stroke != null && holdWanted(holdId)) {
                var longSwipe = false
                try {
                    // A copy of the stroke is passed, so the check works on a snapshot of the
                    // points.
                    longSwipe = longSwipe(ArrayList(stroke), holdId)
                } catch (_: Throwable) {}
                if (longSwipe) {
                    // The logged id is holdIndex + 1001, while the runnable receives holdId, which
                    // is holdIndex + 1.
                    StallLog.note("own engine: swipe-and-hold id=${holdIndex + 1001} (long swipe)")
                    main.post(ServiceCallRunnable(holdId, this, 4))
                    return
                }
            }
        }
        val earcon = if (gesture in 0..3 && !practicing) {
            // The index is always in 0..3 here, so the four-entry table cannot be overrun.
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
        // When pass.end reports false, no pass-through is active and nothing is undone.
        if (!pass.end()) return
        main.removeCallbacks(passTick)
        tapBusyUntil = 0L
        // In region mode only the item area is closed. The touch-exploration flag and the gesture
        // engine restart below are skipped.
        if (passRegionOn) {
            passRegionOn = false
            passRegionClear()
            soundH.post(ServiceActionRunnable(this, 9))
            StallLog.note("pass-through: OFF ($why) after ${SystemClock.uptimeMillis() - pass.startedAt} ms, item area closed")
            return
        }
        // Turn touch exploration back on.
        try {
            // The service info is read, changed and written under the lock shared with MixMode, so
            // the flag update does not interleave with theirs.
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
            val own = this.own as OwnGestures?
            if (own != null && own.active) {
                // The gesture engine is restarted only if it was running, so it attaches again
                // after exploration returns.
                own.stop()
                own.start()
            }
        } catch (_: Throwable) {}
        soundH.post(ServiceActionRunnable(this, 10))
        val elapsed = SystemClock.uptimeMillis() - pass.startedAt
        val touch = if (pass.touched) "seen" else "not seen"
        StallLog.note("pass-through: OFF ($why) after $elapsed ms, exploration back, his touch $touch")
    }
