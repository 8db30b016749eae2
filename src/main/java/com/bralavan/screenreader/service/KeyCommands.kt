package com.bralavan.screenreader.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import com.bralavan.screenreader.core.Core

/**
 * Hardware keys seen through the key filter (the volume-key commands) go to the core,
 * which matches the press patterns of the vk_map setting. The core replies "1" when it took the
 * key, optionally followed by U+001F and the ms after which it wants a tick to finish a pattern
 * (e.g. a single press that was not followed by a second one).
 */
object KeyCommands {
    private val main = Handler(Looper.getMainLooper())
    private val tick = Runnable {
        Core.call(Core.EV_KEY_TICK, SystemClock.uptimeMillis())?.let { handle(it) }
    }

    /** True when the key was used for a command and must not reach the app. */
    fun onKey(c: Context, event: KeyEvent): Boolean {
        if (!Core.ready) return false
        // The key code and the action share one int: action in the high half.
        val reply = Core.call(Core.EV_KEY, event.eventTime,
            (event.action shl 16) or event.keyCode, event.repeatCount.toString()) ?: return false
        return handle(reply)
    }

    private fun handle(reply: String): Boolean {
        val parts = reply.split('\u001f')
        val wait = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        main.removeCallbacks(tick)
        if (wait > 0L) main.postDelayed(tick, wait)
        return parts[0] == "1"
    }
}
