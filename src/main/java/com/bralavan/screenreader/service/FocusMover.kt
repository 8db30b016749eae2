package com.bralavan.screenreader.service

import android.content.res.Resources
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Performs the accessibility-focus hand-off off the service main thread.
 * Latest wins: a burst of requests coalesces to ONE focus at its end.
 */
class FocusMover(private val lookup: (key: Long) -> AccessibilityNodeInfo?) {
    private class Req(val key: Long, val show: Boolean)
    /**
     * A dedicated thread keeps blocking focus calls off the service's main thread.
     */
    private val thread = HandlerThread("fsr-focus", android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY).apply { start() }
    private val handler = Handler(thread.looper)
    private val next = AtomicReference<Req?>(null)
    private val posted = AtomicBoolean(false)
    private val run = Runnable { drain() }
    @Volatile
    private var lastReq = 0L

    private fun drain() {
        // The flag is cleared before the request is taken. A request arriving during drain then
        // posts a fresh run instead of being left unhandled.
        posted.set(false)
        // getAndSet(null) takes only the newest request. Anything that overwrote earlier ones is
        // never performed.
        val req = next.getAndSet(null) ?: return
        val node = lookup(req.key) ?: return
        val t0 = SystemClock.uptimeMillis()
        try {
            // Scroll it into view only when it isn't fully on screen.
            if (req.show && !onScreen(node)) {
                // The node is scrolled into view before it takes focus, so focus lands on the
                // visible node.
                node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.id)
            }
            node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)
        } catch (e: Throwable) {}
        val ms = SystemClock.uptimeMillis() - t0
        StallLog.focus(ms)
        if (Timing.ON) Log.d("fsr-timing", "focus ipc $ms ms (show=${req.show})")
    }

    /**
     * Fully on-screen: the node's own visibility flag and a NON-empty rect
     * inside the display.
     */
    private val rect = Rect()
    private fun onScreen(node: AccessibilityNodeInfo): Boolean {
        if (!node.isVisibleToUser) return false
        node.getBoundsInScreen(rect)
        val dm = Resources.getSystem().displayMetrics
        // There is 200 px of slack past the bottom and right display edges. An empty rect still
        // counts as off-screen.
        val inBounds = rect.top >= 0 && rect.left >= 0 &&
            rect.bottom <= maxOf(dm.heightPixels, 1) + 200 &&   // 200px slack
            rect.right <= maxOf(dm.widthPixels, 1) + 200 &&
            !rect.isEmpty
        if (!inBounds) return false
        return true
    }

    /**
     * Request focus on [key]. A request arriving within [BURST_MS] of the
     * previous waits [COALESCE_MS] for its tail to land; an isolated request
     * runs now.
     */
    fun request(key: Long, show: Boolean) {
        next.set(Req(key, show))
        val now = SystemClock.uptimeMillis()
        // Requests less than 120 ms apart count as a burst.
        val burst = now - lastReq < BURST_MS
        lastReq = now
        // Only one run is queued at a time. Later requests just replace the pending one.
        if (posted.compareAndSet(false, true)) {
            // A burst waits 30 ms so that its final request is the one performed.
            if (burst) handler.postDelayed(run, COALESCE_MS) else handler.post(run)
        }
    }

    fun quit() { thread.quitSafely() }

    private companion object {
        const val BURST_MS = 120L
        const val COALESCE_MS = 30L
    }
}
