package com.bralavan.screenreader.service

import android.os.Build
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import com.bralavan.screenreader.core.Core
import java.lang.reflect.Method

/**
 * Feature-flagged Android 17 (API 37) speech filter.
 * Skips text-changed events that only report an IME composition in progress, unless the same
 * event also reports a commit or a selected conversion suggestion. The change-type constants and
 * their getter were added in API 37, so they are looked up by reflection.
 *
 * Gate: a17_skip_composing, re-read at most once per second.
 */
object ComposingTextFilter {
    /**
     * Flag reads are throttled to once per this interval, so toggling the gate can take up to a
     * second to apply.
     */
    private const val FLAG_RECHECK_MS = 1000L
    private var lastFlagCheck = 0L
    @Volatile private var enabled = false
    private var inComposition = 0
    private var committed = 0
    private var suggestion = 0
    private var getter: Method? = null
    private var probed = false
    // Reflection targets may be absent, so a missing field or method leaves the filter unsupported.
    private fun probe() {
        probed = true
        if (Build.VERSION.SDK_INT < 37) return
        try {
            val cls = AccessibilityEvent::class.java
            inComposition = cls.getField("TEXT_CHANGE_TYPE_IN_COMPOSITION").getInt(null)
            committed = cls.getField("TEXT_CHANGE_TYPE_COMMITTED_BY_IME").getInt(null)
            suggestion = cls.getField("TEXT_CHANGE_TYPE_CONVERSION_SUGGESTION_SELECTED_BY_IME").getInt(null)
            // A zero composition constant is treated as unsupported, since skipFor can never match
            // on it.
            if (inComposition != 0) getter = cls.getMethod("getTextChangeTypes")
        } catch (t: Throwable) {
            getter = null
        }
    }

    fun supported(): Boolean {
        if (!probed) probe()
        return getter != null
    }

    fun skipComposing(event: AccessibilityEvent): Boolean {
        val now = SystemClock.uptimeMillis()
        if (now - lastFlagCheck > FLAG_RECHECK_MS) {
            lastFlagCheck = now
            enabled = Core.ready && Core.flag("a17_skip_composing")
        }
        // Runs the probe lazily on first use. An SDK below 37 or a failed lookup leaves the getter
        // null, and every event is then spoken.
        if (!enabled || !supported()) return false
        val typesRaw = try {
            getter?.invoke(event)
        } catch (_: Throwable) {
            null
        }
        // A failed or non-Int result counts as zero types, so the event is not skipped.
        val types = typesRaw as? Int ?: 0
        return skipFor(types, inComposition, committed, suggestion)
    }

    fun skipFor(types: Int, tInComposition: Int, tCommitted: Int, tSuggestion: Int): Boolean {
        // Skips only when the composition bit is set and neither the commit bit nor the suggestion
        // bit is set. For example, with bits 1, 2 and 4, types 1 skips but types 3 or 5 is spoken.
        if (tInComposition == 0 || types and tInComposition == 0) return false
        val committedMask = tCommitted or tSuggestion
        return types and committedMask == 0
    }
}
