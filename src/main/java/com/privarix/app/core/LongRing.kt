/*
 * Passes fixed-width long records from one producer thread to one consumer thread without locks.
 * head and tail only grow, and a record's slot is its counter masked by the capacity. The producer
 * advances tail after writing, and the consumer advances head after copying.
 */
package com.privarix.app.core

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Single-producer/single-consumer lock-free ring of fixed-width long records.
 */
class LongRing(capacity: Int, private val width: Int) {
    /**
     * Rounds up to a power of two of at least 4: 8 gives 8, 9 gives 16 and 1 gives 4.
     */
    private val cap = Integer.highestOneBit(max(2, capacity - 1)) shl 1
    private val mask = cap - 1
    private val data = LongArray(cap * width)
    private val head = AtomicLong(0)
    private val tail = AtomicLong(0)

    fun push(a: Long, b: Long, c: Long, d: Long, e: Long): Boolean {
        val t = tail.get()
        // The ring is full when cap records are unread; the call then returns false.
        if (t - head.get() > mask) return false
        val i = ((t and mask.toLong()).toInt()) * width
        // Fills the record's first five longs.
        data[i] = a; data[i + 1] = b; data[i + 2] = c; data[i + 3] = d; data[i + 4] = e
        tail.set(t + 1); return true
    }

    fun push(src: LongArray): Boolean {
        val t = tail.get()
        if (t - head.get() > mask) return false
        System.arraycopy(src, 0, data, ((t and mask.toLong()).toInt()) * width, width)
        tail.set(t + 1); return true
    }

    fun isEmpty(): Boolean = head.get() == tail.get()

    fun pop(dst: LongArray): Boolean {
        val h = head.get()
        if (h == tail.get()) return false
        System.arraycopy(data, ((h and mask.toLong()).toInt()) * width, dst, 0, width)
        // Frees the slot only after its record has been copied out.
        head.lazySet(h + 1); return true
    }
}
