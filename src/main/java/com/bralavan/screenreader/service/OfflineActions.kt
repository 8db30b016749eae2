/*
 * Two helpers that need only a Context: a clamped one-shot vibration, and a mapping from
 * accessibility global actions to equivalent key codes.
 */
package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.KeyEvent

/** Actions run without the reader service connected. */
object OfflineActions {
    fun vibrate(c: Context, ms: Int) {
        val v = c.getSystemService(Vibrator::class.java) ?: return
        // The duration is held to 5..2000 ms, and -1 is VibrationEffect.DEFAULT_AMPLITUDE. Any
        // failure is swallowed, so a missing or refusing vibrator does nothing.
        try { v.vibrate(VibrationEffect.createOneShot(ms.toLong().coerceIn(5L, 2000L), -1)) } catch (_: Throwable) {}
    }

    /** Key code that does what global [action] does, or null when no key does it. */
    fun globalKey(action: Int): Int? = when (action) {
        AccessibilityService.GLOBAL_ACTION_BACK -> KeyEvent.KEYCODE_BACK
        AccessibilityService.GLOBAL_ACTION_HOME -> KeyEvent.KEYCODE_HOME
        AccessibilityService.GLOBAL_ACTION_RECENTS -> KeyEvent.KEYCODE_APP_SWITCH
        AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS -> KeyEvent.KEYCODE_NOTIFICATION
        AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN -> KeyEvent.KEYCODE_SLEEP
        AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT -> KeyEvent.KEYCODE_SYSRQ
        else -> null
    }
}
