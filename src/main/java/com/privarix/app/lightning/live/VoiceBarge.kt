/*
 * Detects a voice barge-in from per-frame levels. Each feed pushes one voiced flag into a window
 * of the last 15 frames. It fires when at least 6 frames are buffered, 5 of them are voiced and
 * the newest is voiced, then clears the window.
 */
package com.privarix.app.lightning.live

import kotlin.math.max

class VoiceBarge {

    companion object {

        const val WINDOW = 15

        const val NEED = 5

        const val MIN_FRAMES = 6

        const val MIN_DB = -48.0

        const val ECHO_MARGIN_DB = 6.0
    }

    private val win = ArrayDeque<Boolean>()

    var fired = 0; private set

    /**
     * Example: with a floor of -60 and echo of -50, the threshold is max(-60, max(-44, -48)) = -44
     * dB.
     */
    fun level(floor: Double, echo: Double): Double =
        max(floor, max(echo + ECHO_MARGIN_DB, MIN_DB))

    fun feed(db: Double, floor: Double, echo: Double, silent: Boolean, ready: Boolean): Boolean {
        win.add(!silent && ready && db >= level(floor, echo))
        while (win.size > WINDOW) win.removeFirst()
        if (win.size >= MIN_FRAMES && win.count { it } >= NEED && win.last()) {
            win.clear()
            fired++
            return true
        }
        return false
    }

    fun reset() = win.clear()
}
