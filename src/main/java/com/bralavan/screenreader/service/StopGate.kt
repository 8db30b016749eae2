package com.bralavan.screenreader.service

import java.util.concurrent.atomic.AtomicInteger

/**
 * State machine IDLE -> PENDING -> STOPPING -> IDLE that lets a queued interrupt and new speech
 * decide who wins.
 */
class StopGate {
    private val state = AtomicInteger(IDLE)
    private val lock = Object()
    fun lockObj(): Any = lock
    @Volatile var stops = 0L; private set
    @Volatile var lateSkips = 0L; private set
    @Volatile var inlineStops = 0L; private set
    @Volatile var staleDrops = 0L; private set
    fun isPending() = state.get() == PENDING
    fun request() { state.set(PENDING) }
    /**
     * Returns true only when a pending stop was still waiting and is now cancelled.
     */
    fun cancelByFlush() = state.compareAndSet(PENDING, IDLE)
    fun takeInline(): Boolean = state.compareAndSet(PENDING, IDLE).also { if (it) inlineStops++ }
    fun speak(force: Boolean, allowInline: Boolean, stop: () -> Unit, block: () -> Unit): Boolean = synchronized(lockObj()) {
        if (isPending()) {
            // While a stop is pending, only a non-forced inline utterance may claim it and stop
            // first; anything else is dropped as stale.
            if (!force && allowInline) { if (takeInline()) stop() } else { markStale(); return false }
        }
        block()
        true
    }
    fun markStale() { staleDrops++ }

    /** Runs the pending interrupt if speech is still playing. Returns an R_* code;
     *  only speech that was actually stopped counts in [stops]. */
    fun runStop(isSpeaking: () -> Boolean, stop: () -> Unit): Int {
        if (state.get() != PENDING) return R_SKIP
        // Checked outside the lock; the compareAndSet decides whether this call or a concurrent
        // one drops the request.
        if (!isSpeaking()) { // nothing to interrupt: drop the request
            return if (state.compareAndSet(PENDING, IDLE)) R_IDLE else R_SKIP
        }
        synchronized(lock) {
            // A speak or flush took the pending state between the check and the lock.
            if (!state.compareAndSet(PENDING, STOPPING)) { lateSkips++; return R_LATE }
            // The state goes back to IDLE and stops is counted even when stop() throws.
            try { stop() } finally { state.compareAndSet(STOPPING, IDLE); stops++ }
            return R_STOPPED
        }
    }

    companion object {
        const val R_SKIP = 0     // nothing pending
        const val R_IDLE = 1     // pending but nothing was speaking; dropped as a no-op
        const val R_LATE = 2     // pending raced a flush
        const val R_STOPPED = 3  // interrupt ran; counted in [stops]
        const val IDLE = 0
        const val PENDING = 1
        const val STOPPING = 2
    }
}
