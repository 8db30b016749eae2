/*
 * perform polls find every POLL_MS until a node appears or the timeout passes, then dispatches on
 * the mode. find picks the focused node or a text match, search walks the tree depth first, up
 * climbs through parents, and ok and fail wrap a string resource into an ActionOutcome.
 */
package com.privarix.app.util

import android.content.Context
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import com.privarix.app.R
import com.privarix.app.data.model.GestureAction
import com.privarix.app.service.GestureAccessibilityService
import kotlinx.coroutines.delay

/**
 * The UI_INTERACTION action: acts on an element of the screen through the accessibility service.
 * The target is the focused element ("FOCUS") or the first element whose text or description
 * contains [GestureAction.param] ("TEXT"); it is looked for until the action's timeout.
 */
object UiInteraction {

    /**
     * perform treats null and any value outside its named branches as a click, and modeLabel falls
     * back to the click label the same way.
     */
    val MODES = listOf("CLICK", "LONG_CLICK", "SCROLL_FWD", "SCROLL_BACK", "TYPE", "WAIT", "READ_TEXT")

    /**
     * With the defaults a lookup is retried about every 150 ms, so roughly twenty times within
     * three seconds.
     */
    private const val DEFAULT_TIMEOUT_MS = 3_000L
    private const val POLL_MS = 150L

    fun modeLabel(mode: String?): Int = when (mode) {
        "LONG_CLICK" -> R.string.ui_long_click
        "SCROLL_FWD" -> R.string.ui_scroll_fwd
        "SCROLL_BACK" -> R.string.ui_scroll_back
        "TYPE" -> R.string.ui_type
        "WAIT" -> R.string.ui_wait_element
        "READ_TEXT" -> R.string.ui_read_text
        else -> R.string.ui_click
    }

    /** Whether the action targets an element by its text (otherwise the focused element). */
    fun isText(a: GestureAction): Boolean = a.target == "TEXT" && a.param.isNotBlank()

    /**
     * A timeout of 0 or less still allows exactly one lookup, because the deadline is checked only
     * after find has run.
     */
    fun timeout(a: GestureAction): Long = a.timeoutMs ?: DEFAULT_TIMEOUT_MS

    suspend fun perform(context: Context, a: GestureAction): ActionOutcome {
        val svc = GestureAccessibilityService.instance
            ?: return fail(context, R.string.ui_err_service_off)
        val mode = a.mode ?: "CLICK"
        val deadline = System.currentTimeMillis() + timeout(a)
        var node: AccessibilityNodeInfo?
        while (true) {
            node = find(svc, a)
            if (node != null || System.currentTimeMillis() >= deadline) break
            delay(POLL_MS)
        }
        val n = node ?: return fail(context,
            if (isText(a)) R.string.ui_err_not_found else R.string.ui_err_no_focus)
        // Only a focus target is checked against this app's own package; a text match inside the
        // app is acted on.
        if (!isText(a) && n.packageName == context.packageName) {
            return fail(context, R.string.ui_err_focus_own_app)
        }
        return when (mode) {
            "WAIT" -> ok(context, R.string.ui_wait_found)
            "READ_TEXT" -> {
                // Visible text wins over the content description; with neither, READ_TEXT fails.
                val text = (n.text ?: n.contentDescription)?.toString()
                    ?: return fail(context, R.string.ui_err_no_text)
                // A blank extra still succeeds but returns no outputs; otherwise the trimmed extra
                // names the variable that receives the text.
                val name = a.extra?.trim().orEmpty()
                ActionOutcome(true, context.getString(R.string.ui_read_done),
                    if (name.isNotEmpty()) mapOf(name to text) else emptyMap())
            }
            "TYPE" -> {
                if (!n.isEditable) return fail(context, R.string.ui_err_not_editable)
                val args = Bundle().apply {
                    // ACTION_SET_TEXT replaces the field's whole text, so a null extra empties the
                    // field.
                    putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, a.extra ?: "")
                }
                if (n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) ok(context, R.string.ui_typed)
                else fail(context, R.string.ui_err_type_failed)
            }
            "SCROLL_FWD", "SCROLL_BACK" -> {
                val action = if (mode == "SCROLL_FWD") AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                // The climb starts at the node itself, so a scrollable target is used directly and
                // otherwise its nearest scrollable ancestor is used.
                val target = up(n) { it.isScrollable } ?: return fail(context, R.string.ui_err_not_scrollable)
                if (target.performAction(action)) ok(context, R.string.ui_scrolled)
                else fail(context, R.string.ui_err_not_scrollable)
            }
            else -> {
                val long = mode == "LONG_CLICK"
                val action = if (long) AccessibilityNodeInfo.ACTION_LONG_CLICK else AccessibilityNodeInfo.ACTION_CLICK
                when {
                    // The parent fallback starts at n.parent because n was already tried, and
                    // tests long-clickable or clickable to match the action.
                    n.performAction(action) -> ok(context, R.string.ui_done_direct)
                    // the element itself is not clickable: its nearest clickable parent is
                    up(n.parent) { if (long) it.isLongClickable else it.isClickable }?.performAction(action) == true ->
                        ok(context, R.string.ui_done_parent)
                    else -> fail(context, R.string.ui_err_gesture)
                }
            }
        }
    }

    private fun find(svc: GestureAccessibilityService, a: GestureAction): AccessibilityNodeInfo? {
        // A missing window root yields null, which perform treats as not yet found and polls
        // again.
        val root = svc.rootInActiveWindow ?: return null
        if (!isText(a)) {
            return root.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY)
                ?: root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
        }
        val want = a.param.trim()
        // The description scan runs only when the platform text search returns nothing, and
        // compares the trimmed param case-insensitively.
        return root.findAccessibilityNodeInfosByText(want).firstOrNull()
            ?: search(root) { n -> n.contentDescription?.toString()?.contains(want, ignoreCase = true) == true }
    }

    /**
     * Preorder depth-first walk: a node is tested before its children, so with nested matches the
     * outermost one is returned; null children are skipped.
     */
    private fun search(n: AccessibilityNodeInfo, match: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
        if (match(n)) return n
        for (i in 0 until n.childCount) {
            val c = n.getChild(i) ?: continue
            search(c, match)?.let { return it }
        }
        return null
    }

    /**
     * Tests start itself before each parent, and returns null when start is null or no ancestor
     * matches.
     */
    private fun up(start: AccessibilityNodeInfo?, match: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
        var n = start
        while (n != null) {
            if (match(n)) return n
            n = n.parent
        }
        return null
    }

    private fun ok(c: Context, res: Int) = ActionOutcome(true, c.getString(res))
    private fun fail(c: Context, res: Int) = ActionOutcome(false, c.getString(res))
}
