/*
 * Records the name and uptime of the walker thread's probe step in volatile fields, and the
 * main-thread watchdog reads them to write a verdict to StallLog. warmup times a class warm-up and
 * logs it only when it is slow.
 */
package com.bralavan.screenreader.service

import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Checks that the walker queue runs: the service posts [runStep] to the walker thread at start
 * and [watchdog] to the main thread 3 s later, which notes in the stall log whether the step has
 * run by then.
 */
object QueueProbe {
    private const val LATE_MS = 500L
    @Volatile private var ranAt = 0L
    @Volatile private var step = ""

    /** Runs on the walker thread. */
    fun runStep(name: String) {
        // step is written before ranAt, so once the watchdog sees a non-zero ranAt it also sees
        // this name.
        step = name
        ranAt = SystemClock.uptimeMillis()
    }

    /**
     * Loads and compiles the classes the first walk uses, so the first real walk after start does
     * not pay for it.
     */
    fun warmup() {
        val t0 = SystemClock.uptimeMillis()
        // Any failure during the warm-up is ignored; only its duration is checked afterwards.
        try {
            val table = NodeTable(16)
            Walker().reset()
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.id
            table.hashCode()
        } catch (_: Throwable) {}
        val ms = SystemClock.uptimeMillis() - t0
        // Only warm-ups of LATE_MS (500 ms) or more are logged.
        if (ms >= LATE_MS) StallLog.note("queue probe: warm-up took $ms ms")
    }

    /** Runs on the main thread after start. */
    fun watchdog() {
        if (ranAt == 0L) StallLog.note("queue probe: the walker has not run its start step after 3 s")
        else StallLog.note("queue probe: walker ran step $step ${SystemClock.uptimeMillis() - ranAt} ms ago")
    }
}
