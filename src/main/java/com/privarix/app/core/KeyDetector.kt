package com.privarix.app.core

/**
 * A volume-key detector: producers [push] key events from any thread, one consumer thread sits
 * in [run] and reports dispatch records to its [KeySink] until [stop].
 */
interface KeyDetector {
    /** Arms the gesture mask and the two sequence-code masks; [earlyDetect] fires without waiting when no armed gesture can extend the code. */
    fun arm(windowMs: Long, minGapMs: Long, doubleTapMs: Long, earlyDetect: Boolean)
    /** Volume timing thresholds (at least four entries). */
    fun timing(vol: LongArray)
    /** Queues a key event from [lane] (0 = accessibility, 1 = Shizuku); returns the key whose long press last fired, or -1. */
    fun push(lane: Int, code: Int, down: Boolean, rep: Int, span: Long): Int
    fun reset()
    /** Copies the counters into [out] (up to 8). */
    fun stats(out: LongArray)
    fun stop()
    /** Runs the consumer loop on the calling thread until [stop]. */
    fun run(sink: KeySink)
}
