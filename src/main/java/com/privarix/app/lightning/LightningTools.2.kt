package com.privarix.app.lightning

import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import com.privarix.app.R
import com.privarix.app.system.A11yServiceList
import com.google.gson.JsonArray
import kotlinx.coroutines.delay

/**
 * Lightning tool helpers: UI element snapshots, feature toggle lookup and bringing
 * accessibility nodes into view.
 */
class LightningTools(internal val c: Context) {

    /** Roles left out of the tag list that [describe] appends to a label. */
    private val PLAIN_ROLES = setOf("button", "checkBox", "toggle")

    /**
     * Tries to make [info] visible: first asks the node to show itself, then scrolls its
     * nearest scrollable ancestor forward and backward (up to 6 steps each way).
     */
    private suspend fun bringOnScreen(info: AccessibilityNodeInfo) {
        // Nothing to do when the node is already visible; this also skips the 200 ms waits below.
        if (info.isVisibleToUser) return

        try {
            info.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.id)
        } catch (_: Exception) {
        }

        // Give the system time to finish any scroll or layout before the node's visibility is read
        // again.
        delay(200)

        try {
            // The node holds a cached snapshot, so isVisibleToUser is stale until it is refreshed.
            info.refresh()
        } catch (_: Exception) {
        }

        if (info.isVisibleToUser) return

        var target: AccessibilityNodeInfo? = null
        try {
            // Only the nearest scrollable ancestor is tried; a failing parent lookup leaves target
            // null and the method returns.
            var cur: AccessibilityNodeInfo? = info.parent
            while (cur != null) {
                if (cur.isScrollable) {
                    target = cur
                    break
                }
                cur = cur.parent
            }
        } catch (_: Exception) {
        }

        if (target == null) return

        // Forward is tried first, then backward, so a node above the current position is still
        // reached after up to six forward steps.
        for (direction in listOf(
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD,
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
        )) {
            repeat(6) {
                // A refused scroll, such as at the end of a list, skips the wait and refresh but
                // still uses up one of the six tries.
                if (target.performAction(direction)) {
                    delay(200)
                    try {
                        info.refresh()
                    } catch (_: Exception) {
                    }
                    if (info.isVisibleToUser) return
                }
            }
        }
    }

    /**
     * Walks up at most six levels, counting the node itself, to the first clickable,
     * long-clickable or checkable node, or returns null.
     */
    private fun clickableOf(info: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
        var cur = info
        repeat(6) {
            val node = cur ?: return null
            if (node.isClickable || node.isLongClickable || node.isCheckable) return node
            cur = try {
                node.parent
            } catch (_: Exception) {
                null
            }
        }
        return null
    }

    private fun done(key: String, name: String): String {
        return when (mode(key)) {
            "ON" -> s(R.string.lt_done_on, name)
            "OFF" -> s(R.string.lt_done_off, name)
            else -> s(R.string.lt_done_toggle, name)
        }
    }

    // ---------- what's-on-screen: elements snapshot + ranking ----------

    private fun describe(el: UiEl): String {
        val tag = buildList {
            // A role in PLAIN_ROLES is left out because the label alone already tells what the
            // element does.
            if (el.role.isNotEmpty() && el.role !in PLAIN_ROLES) add(el.role)
            if (!el.onScreen) add("off-screen")
        }.joinToString(", ")
        // For example, label "Wi-Fi" with role "switch" that is off screen gives "Wi-Fi [switch,
        // off-screen]".
        return el.label + if (tag.isEmpty()) "" else " [$tag]"
    }

    /**
     * The elements as described strings: the clickable elements ranked best against [heard]
     * first, then the clickable ones on screen; deduped by label and capped at 50.
     */
    internal fun elementsJson(elements: List<UiEl>, heard: String): JsonArray {
        val arr = JsonArray()
        // Up to 15 best matches come first, so distinctBy keeps the ranked copy when a label also
        // appears among the on-screen ones.
        val taps = LtUiMatch.top(
            heard, elements.filter { it.clickable }, 15,
        ) { it.label }
        val others = elements.filter { it.onScreen && it.clickable }
        // Up to 15 matches plus 45 on-screen elements gives at most 60 before the dedup and the
        // cap of 50.
        val merged = (taps + others.take(45))
            .distinctBy { it.label }
            .take(50)
        merged.forEach { arr.add(describe(it)) }
        return arr
    }

    /** The enabled accessibility services, as listed in Settings.Secure. */
    private fun enabledList(): List<String> {
        // A missing setting becomes an empty string, and a list that cannot be parsed becomes an
        // empty list.
        val setting = Settings.Secure.getString(
            c.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: ""
        return A11yServiceList.parse(setting) ?: emptyList()
    }

    /** The settings toggle behind a feature key, or null for an unknown key. */
    private fun feat(feature: String): Feat? {
        return when (feature) {
            "dark_mode" -> Feat(R.string.lt_f_dark_mode, "", "", "yes", "no")
            "auto_rotate" -> Feat(R.string.lt_f_auto_rotate, "system", "accelerometer_rotation", "1", "0")
            "invert" -> Feat(R.string.lt_f_invert, "secure", "accessibility_display_inversion_enabled", "1", "0")
            "battery_saver" -> Feat(R.string.lt_f_battery_saver, "global", "low_power", "1", "0")
            "contrast" -> Feat(R.string.lt_f_contrast, "secure", "high_text_contrast_enabled", "1", "0")
            "extra_dim" -> Feat(R.string.lt_f_extra_dim, "secure", "reduce_bright_colors_activated", "1", "0")
            "captions" -> Feat(R.string.lt_f_captions, "secure", "accessibility_captioning_enabled", "1", "0")
            "bold" -> Feat(R.string.lt_f_bold, "secure", "font_weight_adjustment", "300", "0")
            "mono" -> Feat(R.string.lt_f_mono, "system", "master_mono", "1", "0")
            "animations" -> Feat(R.string.lt_f_animations, "global", "animator_duration_scale",
                "1", "0", listOf("window_animation_scale", "transition_animation_scale"))
            "daltonizer" -> Feat(R.string.lt_f_daltonizer, "secure", "accessibility_display_daltonizer_enabled", "1", "0")
            "magnify" -> Feat(R.string.lt_f_magnify, "secure", "accessibility_display_magnification_enabled", "1", "0")
            else -> null
        }
    }
}
