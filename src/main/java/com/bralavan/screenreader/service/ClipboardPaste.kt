package com.bralavan.screenreader.service

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.R

// Paste. Insert the current clipboard into the focused editable
// field at the cursor (or replace a selection), the spoken
// equivalent of Ctrl/Cmd+V. Clipboard reads and node actions are
// try/catch-guarded; on failure the menu falls back to the
// plain-language message path.

object ClipboardPaste {

    /** The plain-text clipboard, or null when empty/unreadable. */
    fun clip(service: ReaderService): String? =
        try {
            val cm = service.getSystemService(ClipboardManager::class.java)
            cm.primaryClip
                ?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)
                ?.coerceToText(service)
                ?.toString()
        } catch (_: Throwable) { null }

    /** Paste into the focused editable node. Returns the message
     *  to speak. */
    fun focused(service: ReaderService): String {
        val node =
            try {
                val a11y = service.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY)
                // Accessibility focus wins when it is editable; otherwise the input-focused node
                // is tried.
                if (a11y != null && a11y.isEditable) a11y
                else {
                    val input = service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                    if (input != null && input.isEditable) input else null
                }
            } catch (_: Throwable) { null }
        if (node == null) {
            service.sounds.event(7)
            return service.getString(R.string.paste_not_editable)
        }
        // An empty clipboard is refused before any action, so an empty paste never reports
        // success.
        val text = clip(service)
        if (text.isNullOrEmpty()) {
            service.sounds.event(7)
            return service.getString(R.string.paste_empty)
        }
        if (!into(service, node)) {
            service.sounds.event(7)
            return service.getString(R.string.act_failed)
        }
        // Success has its own sound; every failure path shares the same one.
        service.sounds.event(75)
        return service.getString(R.string.paste_done)
    }

    /** Insert the clipboard into the editable [node]: an ACTION_PASTE
     *  first (the platform-native path), else ACTION_SET_TEXT on the
     *  text with the clip substituted at the current selection, then
     *  the caret is placed after the inserted clip. */
    fun into(service: ReaderService, node: AccessibilityNodeInfo): Boolean {
        val pasted =
            try {
                // A native paste that reports success ends here; the clipboard is then never read
                // in this method.
                node.performAction(AccessibilityNodeInfo.ACTION_PASTE)
            } catch (_: Throwable) { false }
        if (pasted) return true
        val text = clip(service) ?: return false
        val current =
            if (node.isShowingHintText) "" else node.text?.toString().orEmpty()
        val start = node.textSelectionStart
        val end = node.textSelectionEnd
        val ok =
            try {
                val merged = merged(current, start, end, text)
                node.performAction(
                    AccessibilityNodeInfo.ACTION_SET_TEXT,
                    Bundle().apply {
                        putCharSequence(
                            AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                            merged,
                        )
                    },
                )
            } catch (_: Throwable) { false }
        if (ok) {
            val anchor =
                (if (start >= 0 && end >= 0) {
                    // The caret lands where the clip began plus its length; "abcd" with selection
                    // 3..1 and clip "XY" gives lo 1, anchor 3, right after "XY".
                    val lo = minOf(start, end).coerceIn(0, current.length)
                    lo
                } else {
                    // With no selection info the clip was appended, so the caret goes to the end
                    // of the merged text.
                    current.length
                }) + text.length
            try {
                node.performAction(
                    AccessibilityNodeInfo.ACTION_SET_SELECTION,
                    Bundle().apply {
                        putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, anchor)
                        putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, anchor)
                    },
                )
            } catch (_: Throwable) {}
        }
        return ok
    }

    /** [text] with [clip] replacing the selected span (or spliced
     *  at a collapsed caret); appended when there is no selection
     *  info. Pure + stateless. */
    fun merged(text: String, start: Int, end: Int, clip: String): String {
        // Either bound negative means no selection info, so the clip is appended.
        if (start < 0 || end < 0) return text + clip
        // Reversed or out-of-range bounds are ordered and clamped, so substring never throws;
        // "hello" with 2..9 and "X" gives "heX".
        val s = minOf(start, end).coerceIn(0, text.length)
        val e = maxOf(start, end).coerceIn(0, text.length)
        return text.substring(0, s) + clip + text.substring(e)
    }
}
