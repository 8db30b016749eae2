/*
 * Gives feedback for a tap made on the user's behalf. While touch exploration is on, it sends an
 * accessibility announcement carrying the kind text; otherwise it plays one system click, or two
 * for "double".
 */
package com.privarix.app.service

import android.content.Context
import android.media.AudioManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

/**
 * Feedback for a tap the assistant made on the user's behalf: spoken through the accessibility
 * announcement when a screen reader listens, else the system click sound (twice for a double tap).
 */
class GestureFeedback private constructor(private val kind: String) {

    fun play(context: Context) {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        // Both flags must hold, so an enabled accessibility service without touch exploration
        // still gets the click sound. The return keeps both kinds of feedback from playing.
        if (am.isEnabled && am.isTouchExplorationEnabled) {
            val e = AccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT)
            e.packageName = context.packageName
            e.text.add(kind)
            am.sendAccessibilityEvent(e)
            return
        }
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        repeat(if (kind == "double") 2 else 1) { audio.playSoundEffect(AudioManager.FX_KEY_CLICK) }
    }

    companion object {
        /** Spoken feedback for [kind] ("tap" or "double"). */
        fun speech(kind: String) = GestureFeedback(kind)
    }
}
