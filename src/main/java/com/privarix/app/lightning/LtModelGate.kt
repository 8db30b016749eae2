/*
 * Tracks in-flight tool calls and the last audio and user-speech times to decide whether the model
 * is idle. The updates are synchronized, while idle reads the volatile fields without a lock.
 */
package com.privarix.app.lightning

class LtModelGate {

    companion object {
        const val QUIET_MS = 700L
        const val USER_QUIET_MS = 600L
    }

    @Volatile
    var toolsInFlight = 0
        private set

    @Volatile
    var lastAudioAt = 0L
        private set

    @Volatile
    var lastHeardAt = 0L
        private set

    @Synchronized
    fun reset() {
        toolsInFlight = 0
        lastAudioAt = 0
        lastHeardAt = 0
    }

    @Synchronized
    fun toolCall() {
        toolsInFlight++
    }

    @Synchronized
    fun toolDone() {
        val n = toolsInFlight - 1
        // Extra toolDone calls can't push the count below zero.
        toolsInFlight = if (n < 0) 0 else n
    }

    @Synchronized
    fun audio(now: Long) {
        lastAudioAt = now
    }

    @Synchronized
    fun heard(now: Long) {
        lastHeardAt = now
    }

    fun idle(
        now: Long,
        level: Long,
        audioQuietMs: Long = QUIET_MS,
        heardQuietMs: Long = USER_QUIET_MS
    ): Boolean {
        // For example, now=2000 with lastAudioAt=1400 gives 600 ms, which is under QUIET_MS (700),
        // so the result is false.
        return toolsInFlight == 0 &&
            level <= 40 &&
            now - lastAudioAt >= audioQuietMs &&
            now - lastHeardAt >= heardQuietMs
    }
}
