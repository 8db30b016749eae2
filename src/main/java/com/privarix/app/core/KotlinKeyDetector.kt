package com.privarix.app.core

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.LockSupport

/**
 * JVM key detector.
 *
 * **Owns the consumer thread** (`run(sink)`). Pops paired lanes, drives
 * [Core], reports dispatch records. `stop()` breaks the loop out of `run`.
 *
 * The OS-free timing/state-machine lives in [Core]; [KotlinKeyDetector] is
 * the `KeyDetector` wrapping it.
 */
class KotlinKeyDetector(
    private val clockMs: () -> Long,
    private val nanos: () -> Long = System::nanoTime,
) : KeyDetector {

    /**
     * Index 0 takes lanes <= 0 and index 1 takes every other lane, so lane numbers above 1 share a
     * ring.
     */
    private val lanes: Array<LongRing> = arrayOf(LongRing(256, 5), LongRing(256, 5))

    /**
     * Bumped by arm() and timing(); the consumer compares it with the value it last saw and only
     * then copies thresholds and the armed state into the core.
     */
    private val gen = AtomicInteger(0)
    /**
     * Counted instead of acting directly, so the core is only ever reset on the consumer thread.
     */
    private val resetGen = AtomicInteger(0)

    // Counters: [0] events processed, [1] records with slot 6 >= 0, [2] failed pushes,
    // [3] total / [4] max queue latency (ns), [5] total / [6] max processing time (ns), [7] parks.
    private val st = LongArray(8)

    @Volatile private var stopped = false
    @Volatile private var sleeping = false
    @Volatile private var consumer: Thread? = null
    @Volatile private var armed: KotlinArmed? = null
    @Volatile private var early: Boolean = false
    @Volatile private var thresholds: LongArray = longArrayOf(600L, 500L, 1200L, 700L)
    /**
     * Written by the consumer after each event or tick and returned to producers from push(), so
     * callers see the previous state, not the result of their own key.
     */
    @Volatile private var longFired: Int = -1

    override fun arm(windowMs: Long, minGapMs: Long, doubleTapMs: Long, earlyDetect: Boolean) {
        this.armed = KotlinArmed(windowMs, minGapMs, doubleTapMs)
        this.early = earlyDetect
        gen.incrementAndGet()
    }

    override fun timing(vol: LongArray) {
        // Copied so that later changes to the caller's array cannot reach the core between
        // generation checks.
        this.thresholds = vol.copyOf()
        gen.incrementAndGet()
    }

    override fun push(lane: Int, code: Int, down: Boolean, rep: Int, span: Long): Int {
        val ln = if (lane <= 0) 0 else 1
        // A full ring drops the event and only bumps the failed-push counter; the caller is not
        // told.
        if (!lanes[ln].push(code.toLong(), if (down) 1L else 0L, rep.toLong(), span, nanos.invoke())) st[2]++
        // Wake the consumer only when it is parked (or about to park).
        if (sleeping) consumer?.let { LockSupport.unpark(it) }
        // May lag by one event, because the consumer has not yet processed this push.
        return longFired
    }

    override fun reset() { resetGen.incrementAndGet() }

    override fun stats(out: LongArray) {
        // Copies at most 8 counters; a shorter out array receives only the leading ones.
        System.arraycopy(st, 0, out, 0, minOf(8, out.size))
    }

    override fun stop() {
        stopped = true
        // The unpark is needed so a consumer parked for up to 5 s sees the flag at once.
        consumer?.let { LockSupport.unpark(it) }
    }

    override fun run(sink: KeySink) {
        consumer = Thread.currentThread()
        val core = Core()
        val tmp = LongArray(5)
        val counted = KeySink { r ->
            if (r[6] >= 0L) st[1]++
            sink.onRecord(r)
        }
        // -1 never matches gen, so the first pass always applies thresholds and the armed state.
        var lastGen = -1
        var lastReset = 0
        while (!stopped) {
            val rg = resetGen.get()
            // The reset runs before the settings are applied and before draining, so queued events
            // are processed by a cleared machine.
            if (rg != lastReset) { core.reset(); lastReset = rg }
            val g = gen.get()
            if (g != lastGen) {
                core.vt = thresholds
                core.setArmed(armed, early)
                lastGen = g
            }
            var drained = false
            for (ln in 0 until 2) {
                while (lanes[ln].pop(tmp)) {
                    val start = nanos.invoke()
                    core.event(ln.toLong(), tmp[0].toInt(), tmp[1] == 1L, tmp[2].toInt(), tmp[3], clockMs.invoke(), counted)
                    longFired = core.vol.longFiredKey()
                    val done = nanos.invoke()
                    st[0]++
                    // Queue latency: from the producer's push stamp to the start of processing.
                    val queued = start - tmp[4]
                    // A negative difference means the stamp came from a different clock base, so
                    // it is skipped rather than lowering the totals.
                    if (queued >= 0L) {
                        st[3] += queued
                        if (queued > st[4]) st[4] = queued
                    }
                    val busy = done - start
                    st[5] += busy
                    if (busy > st[6]) st[6] = busy
                    drained = true
                }
            }
            val now = clockMs.invoke()
            val vd = core.deadline()
            // A deadline of -1 means no timer, and the range check keeps it from firing.
            val volDue = vd in 0..now
            if (volDue) {
                core.tick(now, counted)
                longFired = core.vol.longFiredKey()
            } else if (!drained) {
                // Idle: nothing ready and no timer due → park until the next
                // deadline, at most 5 s, or until a producer push wakes us.
                sleeping = true
                // The empty check comes after sleeping is set, so a push that lands in between is
                // seen here instead of being missed without an unpark.
                if (lanes[0].isEmpty() && lanes[1].isEmpty() && !stopped) {
                    // For example, a deadline 40 ms away parks for 40,000,000 ns.
                    val parkNs = if (vd >= 0) (vd - now) * 1_000_000L else 5_000_000_000L
                    LockSupport.parkNanos(parkNs)
                    sleeping = false
                    st[7]++
                } else {
                    sleeping = false
                }
            }
        }
    }

    /**
     * Pure OS-free timing/state-machine core. Deterministic on injected `now`;
     * [run] wraps it with the queue + thread + wall-clock.
     */
    class Core {
        val vol = KotlinVolumeMachine()
        var vt: LongArray = longArrayOf(600L, 500L, 1200L, 700L)

        private val out = LongArray(8)
        private val rec = LongArray(13)
        private var volDeadline: Long = -1L
        private var lastDevice = -1L

        fun reset() { vol.reset(); volDeadline = -1L; lastDevice = -1L }
        fun setArmed(armed: KotlinArmed?, earlyDetect: Boolean) {
            vol.setEarly(if (earlyDetect && armed != null) KotlinVolEarly(armed) else null)
        }
        fun deadline(): Long = volDeadline

        fun tick(now: Long, sink: KeySink) {
            if (volDeadline in 0..now) {
                vol.onTick(now, vt, out)
                volDeadline = out[7]
                if (out[2] != 0L || out[4] != 0L || out[1] >= 0L) emit(0L, lastDevice, -1L, now, now, sink)
            }
        }

        fun event(lane: Long, code: Int, down: Boolean, rep: Int, span: Long, now: Long, sink: KeySink) {
            // 24 / 25 are Android's volume-up / volume-down key codes.
            val slot = when (code) {
                24 -> 0
                25 -> 1
                else -> return
            }
            // A key from another lane drops any half-finished gesture from the previous lane.
            if (lastDevice >= 0 && lastDevice != lane) { vol.reset(); volDeadline = -1L }
            lastDevice = lane
            // A positive span is capped at now; otherwise the current time is used as the hold
            // value.
            val hold = if (span > 0) minOf(span, now) else now
            vol.onKey(slot, down, if (down) rep else 0, hold, now, vt, out)
            volDeadline = out[7]
            // A record is emitted only when the machine output shows a change in slot 2 or 4, or
            // slot 1 is >= 0.
            if (out[2] != 0L || out[4] != 0L || out[1] >= 0L) emit(0L, lane, if (down) 1L else 0L, hold, now, sink)
        }

        private fun emit(type: Long, device: Long, direction: Long, heldMs: Long, now: Long, sink: KeySink) {
            rec[0] = type; rec[1] = device; rec[2] = direction; rec[3] = heldMs; rec[4] = now
            // Records hold 5 header fields followed by the 8 machine outputs, 13 in all. The same
            // array is reused, so a sink must copy it to keep it.
            System.arraycopy(out, 0, rec, 5, 8)
            sink.onRecord(rec)
        }
    }
}
