/*
 * Steps a focused value control one notch per call and speaks the result. adjust uses the first
 * route that works: a proportional ACTION_SET_PROGRESS whose target comes from step, then a scroll
 * action, then a direct media-volume change for volume bars. The spoken value is computed by
 * percent. isSlider is also called by the swipe router to decide whether the focused node should
 * take a vertical swipe.
 */
package com.bralavan.screenreader.service

import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.core.Core

/**
 * Accessible value controls.
 *
 * A focused slider is stepped by a proportional amount — `ACTION_SET_PROGRESS`
 * when available, otherwise a scroll action — and the new value is spoken
 * ("40%"). A volume bar that accepts neither is handled by adjusting the media
 * stream through `AudioManager.adjustStreamVolume`.
 */
object SliderStep {

    /**
     * Step the focused slider one notch in [dir] (+1 / −1). Returns true when
     * a slider was targeted (the gesture is consumed); false when no focused
     * slider exists.
     */
    fun adjust(service: ReaderService, dir: Int): Boolean {
        // A focus lookup that throws is treated like no focus. adjust then returns false so the
        // caller can handle the gesture another way.
        val focus = try { service.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY) } catch (_: Throwable) { null }
            ?: return false
        if (!isSlider(focus)) return false
        val range = focus.rangeInfo
        // Some nodes throw when their action list is read. That case is treated as not settable,
        // which leads to the scroll fallback.
        val settable = try { focus.actionList.any { it.id == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id } } catch (_: Throwable) { false }
        var ok = false
        var spoken: String? = null
        if (range != null && settable) {
            // Proportional step: 5% of span, never less than 1 unit.
            val next = step(range.min, range.max, range.current, dir, range.type == AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT || range.type == AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT)
            val args = android.os.Bundle().apply {
                putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, next)
            }
            ok = focus.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id, args)
            // The spoken value is the requested target, not one read back from the node.
            if (ok) spoken = "${percent(range.min, range.max, next)}%"
        }
        // Scrolling is tried whenever setting progress is unavailable or was refused.
        if (!ok) ok = focus.performAction(if (dir > 0) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
        // Volume bar that ignored both actions: adjust media volume directly.
        if (!ok && isVolume(focus)) {
            val am = service.getSystemService(android.media.AudioManager::class.java)
            // A flags value of 0 changes the volume without showing the system volume UI.
            am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                if (dir > 0) android.media.AudioManager.ADJUST_RAISE else android.media.AudioManager.ADJUST_LOWER, 0)
            // Counted as success even though no node changed. The spoken value is read from the
            // stream itself; for example, volume 7 of 15 gives round(46.67) = 47%.
            ok = true
            spoken = "${percent(0f, am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC).toFloat(),
                am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC).toFloat())}%"
        }
        StallLog.note("slider: dir=$dir ok=$ok range=${range?.let { "${it.min}..${it.max} @${it.current}" }} set=$settable")
        // Failure still returns true so the gesture is consumed. The error sound replaces any
        // spoken value.
        if (!ok) {
            service.sounds.event(5)
            return true
        }
        // spoken is null here only when the scroll action succeeded, because that is the one route
        // that leaves the new value unknown.
        if (spoken == null) {
            // Value unknown yet: read it back once the change has landed.
            service.main.postDelayed({
                try {
                    // refresh pulls the node's current state; without it, rangeInfo would still
                    // hold the value from before the scroll.
                    focus.refresh()
                    val r = focus.rangeInfo
                    // Nodes without range info fall back to their state description, then their
                    // text. Nothing is spoken when both are empty.
                    val v = if (r != null) {
                        "${percent(r.min, r.max, r.current)}%"
                    } else {
                        (focus.stateDescription ?: focus.text)?.toString() ?: ""
                    }
                    if (v.isNotBlank()) Core.speak(v, interrupt = false, assertive = false)
                } catch (_: Throwable) { /* node died mid-read */ }
            }, 150L)
        } else {
            Core.speak(spoken, interrupt = false, assertive = false)
        }
        return true
    }

    /** A system/media volume bar specifically. */
    private fun isVolume(node: AccessibilityNodeInfo): Boolean {
        // Lowercasing lets the id and description checks match "Volume" in any case. The Arabic
        // word is matched as written.
        val vid = (node.viewIdResourceName ?: "").lowercase()
        val desc = (node.contentDescription ?: "").toString().lowercase()
        return node.packageName?.toString() == "com.android.systemui" ||
            vid.contains("volume") || desc.contains("volume") || desc.contains("الصوت")
    }

    /**
     * Checks range info first, then class-name suffixes, then the set-progress action, so a plain
     * view that offers only that action still counts as a slider.
     */
    fun isSlider(node: AccessibilityNodeInfo): Boolean {
        // Any node exposing range info counts as a slider, even without a slider class name.
        if (node.rangeInfo != null) return true
        val cls = node.className?.toString() ?: ""
        if (cls.endsWith("SeekBar") || cls.endsWith("ProgressBar") || cls.endsWith("Slider") ||
            cls.endsWith("RatingBar")) return true
        return try {
            node.actionList.any { it.id == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id }
        } catch (_: Throwable) { false }
    }

    fun percent(min: Float, max: Float, value: Float): Int {
        // A zero or inverted span returns 0 to avoid dividing by zero. Example: min 0, max 200,
        // value 50 gives 25.
        return if (max > min) Math.round((value - min) * 100f / (max - min)) else 0
    }

    /** 5% of span per press (int sliders: at least 1 unit), clamped to span. */
    fun step(min: Float, max: Float, current: Float, dir: Int, integral: Boolean): Float {
        val span = max - min
        // A zero or inverted span returns current unchanged, so a malformed range never moves the
        // control.
        if (span <= 0f) return current
        // Example: span 10 gives round(0.5) = 1. Span 100 gives 5. Span 3 gives round(0.15) = 0,
        // which is raised to 1.
        val unit = if (integral) maxOf(1f, Math.round(span * 0.05f).toFloat()) else span * 0.05f
        // The result is clamped, so a press at either end returns that end unchanged.
        return (current + unit * dir).coerceIn(min, max)
    }
}
