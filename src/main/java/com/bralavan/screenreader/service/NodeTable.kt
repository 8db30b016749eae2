package com.bralavan.screenreader.service

import android.view.accessibility.AccessibilityNodeInfo
import java.util.concurrent.atomic.AtomicLongArray
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Map from node id to AccessibilityNodeInfo.
 *
 * Open-addressing + linear probing, no removal. The table doubles once it is half full.
 */
/** Flat two-array open-addressing map (no node-wrapper objects, no boxing). */
class NodeTable(initialCapacity: Int = 256) {

    /**
     * The slot count is a power of two, at least 16 and at least twice the initial capacity (256
     * gives 512), so masking replaces modulo.
     */
    @Volatile private var keys = AtomicLongArray(pow2(initialCapacity * 2))
    @Volatile private var vals = AtomicReferenceArray<AccessibilityNodeInfo?>(keys.length())
    /**
     * Not atomic; put() is assumed to come from one writer, while get() may run concurrently.
     */
    private var size = 0

    fun get(nodeId: Long): AccessibilityNodeInfo? {
        val keys = this.keys; val vals = this.vals
        // A new vals published before the matching keys shows differing lengths, so the lookup
        // misses rather than mixing tables.
        if (vals.length() != keys.length()) return null   // grow() mid-publish ⇒ safe miss
        var i = mix(nodeId) and (keys.length() - 1)
        // At most one full sweep, so a lookup ends even if no empty slot remains.
        repeat(keys.length()) {
            when (keys.get(i)) {
                nodeId -> return vals.get(i)
                EMPTY -> return null
            }
            i = (i + 1) and (keys.length() - 1)
        }
        return null
    }

    fun put(nodeId: Long, n: AccessibilityNodeInfo) {
        // Id 0 marks an empty slot and cannot be stored.
        if (nodeId == EMPTY) return
        // Grows before the load exceeds half: with 512 slots the 257th entry triggers doubling to
        // 1024.
        if ((size + 1) * 2 > keys.length()) grow()
        val keys = this.keys; val vals = this.vals
        var i = mix(nodeId) and (keys.length() - 1)
        while (true) {
            val k = keys.get(i)
            if (k == nodeId) { vals.set(i, n); return }          // replace in place
            // The value is written before the key, so a reader that finds the key never sees a
            // missing value.
            if (k == EMPTY) { vals.set(i, n); keys.set(i, nodeId); size++; return }   // value BEFORE key
            i = (i + 1) and (keys.length() - 1)
        }
    }

    private fun grow() {
        // Build the whole bigger table first, then publish vals before keys. A get() that sees
        // arrays of different lengths in between treats it as a miss.
        val oldKeys = keys; val oldVals = vals
        val k = AtomicLongArray(oldKeys.length() * 2); val v = AtomicReferenceArray<AccessibilityNodeInfo?>(k.length())
        for (idx in 0 until oldKeys.length()) {
            val id = oldKeys.get(idx); if (id == EMPTY) continue
            var i = mix(id) and (k.length() - 1)
            // Old keys are distinct, so this only finds a free slot and never compares ids.
            while (k.get(i) != EMPTY) i = (i + 1) and (k.length() - 1)
            v.set(i, oldVals.get(idx)); k.set(i, id)        // value-then-key, into the fresh arrays
        }
        vals = v                                            // array 1 becomes visible …
        keys = k                                            // … then array 2 (both lengths equal again)
    }

    companion object {
        // 0L marks an empty slot.
        private const val EMPTY = 0L
        private fun pow2(n: Int): Int { var p = 16; while (p < n) p = p shl 1; return p }
        // Multiplicative hash (golden-ratio constant) with a xor-shift, masked non-negative.
        private fun mix(x: Long): Int { var h = x * -7046029254386353131L; h = h xor (h ushr 29); return h.toInt() and 0x7fffffff }
    }
}
