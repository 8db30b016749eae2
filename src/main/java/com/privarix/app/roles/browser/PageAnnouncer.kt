package com.privarix.app.roles.browser

import android.os.Handler
import android.os.SystemClock

/**
 * Decides when a detected page change is worth speaking.
 *
 * Speaks only once the page has had [settleMs] of quiet after a change, and only while a
 * load is open ([onStarted] opens it, [cancel] or a fire closes it). The spoken text is
 * read *at fire time*, not when the change was detected. The same text is not repeated
 * within [repeatMs] unless [forceNext] was called.
 *
 * The timing sources ([handler], [clock]) are passed in.
 */
class PageAnnouncer(
    private val handler: Handler,
    private val speak: (String) -> Unit,
    private val settleMs: Long = 450,
    private val repeatMs: Long = 4000,
    private val clock: () -> Long = { SystemClock.uptimeMillis() },
) {

    /** Whether a page load is currently open. Gates [onSettling] and the fire. */
    private var loadOpen = false

    /** Reads the current page text at fire time. */
    private var text: () -> String = { "" }

    // The gate closes before any early return, so each opened load yields at most one fire, even
    // when the text turns out empty or repeated.
    private val fire = Runnable {
        if (!loadOpen) return@Runnable
        loadOpen = false
        val t = text().trim()
        if (t.isEmpty()) return@Runnable
        val now = clock()
        // A repeat is suppressed only when the text is identical and less than repeatMs has
        // passed. For example, with repeatMs 4000, the same text at 1000 and 3500 is dropped, but
        // at 5100 it is spoken.
        if (!force && t == lastText && now - lastAt < repeatMs) return@Runnable
        // The force flag is cleared only when speech happens, so a forced fire that hits empty
        // text keeps the flag for the next one.
        force = false
        lastText = t
        lastAt = now
        count++
        speak(t)
    }

    private var lastText: String? = null
    private var lastAt = 0L
    private var force = false

    var count = 0
        private set

    /**
     * A load has started: open the gate and drop any pending fire. Returns true if the
     * gate was closed before, i.e. this call opened it.
     */
    fun onStarted(): Boolean {
        // A fire still pending from the previous load is dropped, so its stale text is never
        // spoken into the new load.
        handler.removeCallbacks(fire)
        val opened = !loadOpen
        loadOpen = true
        return opened
    }

    /** Drops any pending fire and closes the gate. */
    fun cancel() {
        handler.removeCallbacks(fire)
        loadOpen = false
    }

    /** Lets the next fire speak even if it repeats the last text within [repeatMs]. */
    fun forceNext() {
        force = true
    }

    /** The page is rearranging: arm (or re-arm) the settle timer. No-op unless a load is open. */
    fun onSettling(what: () -> String) {
        if (!loadOpen) return
        text = what
        // Each call pushes the fire out by another settleMs, so a page that keeps changing is
        // never spoken until it goes quiet.
        handler.removeCallbacks(fire)
        handler.postDelayed(fire, settleMs)
    }
}
