/*
 * Records when a gesture arrives and logs how long until its earcon and its speech follow, each
 * logged once per gesture because the stored start is zeroed when used. Speech latencies go into a
 * 64-slot ring; every 16th sample also logs the median, 95th percentile and max. gesture() must
 * come first, or earcon() and spoken() return without logging.
 */
package com.bralavan.screenreader.service

import android.util.Log

/**
 * Gesture-to-feedback latency timing, logged under [TAG].
 */
object Timing {
    const val ON = false
    const val TAG = "fsr-timing"
    @Volatile private var gestureNs = 0L
    @Volatile private var earconFrom = 0L
    private val lat = LongArray(64); private var n = 0

    fun gesture() {
        gestureNs = System.nanoTime(); earconFrom = gestureNs }

    /** Logs gesture->earcon latency once per gesture. */
    fun earcon() {
        // Zeroing earconFrom after reading it means a second earcon for the same gesture logs
        // nothing.
        val from = earconFrom; if (from == 0L) return; earconFrom = 0L
        Log.d(TAG, "gesture->earcon ${(System.nanoTime() - from) / 1000} us") }

    /** Logs gesture->speak latency; every 16 samples also p50/p95/max of the last 64. */
    fun spoken() {
        val t0 = gestureNs; if (t0 == 0L) return; gestureNs = 0L
        val us = (System.nanoTime() - t0) / 1000
        synchronized(this) {
            // n and 63 wraps the index over the 64 slots, so the 65th sample (n = 64) overwrites
            // slot 0.
            lat[n and 63] = us; n += 1
            if (n and 15 == 0) {
                // Until the ring fills, only the first n slots hold samples; at n = 16 the sorted
                // copy has 16 values, giving p50 = s[8] and p95 = s[15].
                val s = lat.copyOf(minOf(n, 64)).sorted()
                Log.d(TAG, "gesture->speak last ${s.size}: p50 " +
                        "${s[s.size / 2] / 1e3} ms, p95 " +
                        "${s[s.size * 95 / 100] / 1e3} ms, max ${s.max() / 1e3} ms")
            }
        }
        Log.d(TAG, "gesture->speak ${us / 1e3} ms") }
}
