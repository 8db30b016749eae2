package com.privarix.app.util

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.Toast

/**
 * Tells the user a short message, through the screen reader or a toast.
 */
object SayOnce {

    /** Speak with a screen reader, or toast when none is on. */
    fun say(view: View, msg: String, lengthLong: Boolean = true) {
        // Blank text is dropped so the screen reader never announces an empty message.
        if (msg.isBlank()) return
        if (screenReaderOn(view.context)) {
            try {
                view.announceForAccessibility(msg)
            } catch (_: Exception) {}
        } else {
            Toast.makeText(
                view.context, msg,
                if (lengthLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Touch exploration is used as the sign that a screen reader is active; any failure counts as
     * off, which falls back to a toast.
     */
    fun screenReaderOn(context: Context): Boolean {
        return try {
            val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            am.isTouchExplorationEnabled
        } catch (_: Exception) {
            false
        }
    }
}
