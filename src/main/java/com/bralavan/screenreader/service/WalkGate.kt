package com.bralavan.screenreader.service

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Walk gate: hover/gesture bump the [gen] counter; [fullWait] returns -1L while
 * the finger is still exploring, else the remaining quiet time.
 * Pure state machine, no Android deps.
 */
class WalkGate(val quietMs: Long = 250, val stuckMs: Long = 1500) {
    val gen = AtomicInteger()
    /**
     * A far-past start makes touching false until the first hover, without overflow when
     * subtracted from now.
     */
    @Volatile private var touchAt = -(1L shl 61) /* far past: no hover yet */
    @Volatile private var down = false
    @Volatile private var explored = false
    private val parked: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /** Swipe/flick arrival (advances gen). */
    fun gesture() { gen.incrementAndGet() }

    /** Walk hover — real explore (advances gen). */
    fun hover(now: Long) { touchAt = now; if (down) explored = true; gen.incrementAndGet() }

    /** Finger-down reached the walk path. */
    fun touchStart(now: Long) { down = true; explored = false }

    /** Finger-up: clears the touch state; true iff any id is parked. */
    fun touchEnd(): Boolean { down = false; explored = false; return parked.isNotEmpty() }

    /**
     * Returns false when the id is already parked.
     */
    fun park(id: Int): Boolean = parked.add(id)

    fun unpark(id: Int): Boolean = parked.remove(id)
    fun parkedNow(): IntArray = parked.toIntArray()

    /** Finger down, exploring, and the last hover is recent. */
    fun touching(now: Long) = down && explored && (now - touchAt < stuckMs)
    /** -1 = finger still on (untimed); else the remaining wait until [target] + quietMs. */
    fun fullWait(now: Long, target: Long) = if (touching(now)) -1L
        else (target + quietMs - now).coerceAtLeast(0)

    companion object { const val PARK = -1L }
}
