package com.privarix.app.core

import java.nio.ByteBuffer

/**
 * JNI entry points of the native `fmd_core` library. Only [FmdCore] loads the library and calls
 * these after its ABI check and self-tests; the Kotlin twins are the reference for each one.
 */
object FmdNative {
    @JvmStatic external fun version(): Int

    // conditions / logic / posture
    @JvmStatic external fun evalConditions(types: IntArray, required: BooleanArray, fg: IntArray, snapshot: IntArray): IntArray?
    @JvmStatic external fun evalLogic(results: IntArray, groups: IntArray, groupLogic: IntArray, mode: Int): IntArray?
    @JvmStatic external fun posture(ax: Float, ay: Float, az: Float, present: Boolean, atMs: Long, nowMs: Long): Int
    @JvmStatic external fun foldFromHinge(x: Float, y: Float, z: Float): Int

    // instant triggers
    @JvmStatic external fun instNew(): Long
    @JvmStatic external fun instObserve(h: Long, slot: Int, nowMs: Long, minMs: Long, maxMs: Long, mask: Int, out: LongArray)
    @JvmStatic external fun instTick(h: Long, nowMs: Long, minMs: Long, maxMs: Long, mask: Int, out: LongArray)
    @JvmStatic external fun instReset(h: Long)
    @JvmStatic external fun instFree(h: Long)

    // gesture compiler / value comparison
    @JvmStatic external fun planProgram(kinds: IntArray): IntArray?
    @JvmStatic external fun compareValues(op: Int, left: String, right: String): Int

    // volume-key machine
    @JvmStatic external fun volNew(): Long
    @JvmStatic external fun volOnKey(
        h: Long, key: Int, down: Boolean, source: Int, eventMs: Long, nowMs: Long,
        t0: Long, t1: Long, t2: Long, t3: Long, out: LongArray,
    )
    @JvmStatic external fun volTick(h: Long, nowMs: Long, t0: Long, t1: Long, t2: Long, t3: Long, out: LongArray)
    @JvmStatic external fun volReset(h: Long)
    @JvmStatic external fun volFree(h: Long)
    @JvmStatic external fun volSetEarly(h: Long, gestures: Long, seqLow: Long, seqHigh: Long, enabled: Boolean)

    // getevent parser (line bytes at 0, seconds at 1024, microseconds at 1032)
    @JvmStatic external fun parseGetevent(buf: ByteBuffer, len: Int): Long
    // gravity batch (floats at 0, codes at 768)
    @JvmStatic external fun gravityBatch(buf: ByteBuffer, n: Int, gx: Float, gy: Float, gz: Float, reset: Boolean, classify: Boolean): Int

    // key detector; detRun calls back detector.onRecord() with a record in buf
    @JvmStatic external fun detNew(): Long
    @JvmStatic external fun detArm(h: Long, gestures: Long, seqLow: Long, seqHigh: Long, earlyDetect: Boolean)
    @JvmStatic external fun detTiming(h: Long, t0: Long, t1: Long, t2: Long, t3: Long)
    @JvmStatic external fun detPush(h: Long, lane: Int, code: Int, down: Boolean, rep: Int, span: Long): Int
    @JvmStatic external fun detReset(h: Long)
    @JvmStatic external fun detRun(h: Long, detector: Any, buf: ByteBuffer): Int
    @JvmStatic external fun detStats(h: Long, out: LongArray)
    @JvmStatic external fun detStop(h: Long)

    // assistant text helpers
    @JvmStatic external fun intentParse(text: String): String?
    @JvmStatic external fun nameScores(query: String, names: Array<String>): IntArray?
}
