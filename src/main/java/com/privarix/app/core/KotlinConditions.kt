/*
 * Evaluates condition kinds against an integer snapshot of device state and combines the
 * per-condition results with AND/OR logic, using tri-state codes where 1 is true, 0 is false and 2
 * is unknown. evalAll sends each condition through actual, which reads the snapshot slot for its
 * kind and yields null when that slot holds an out-of-range value. evalLogic then folds those
 * results within each group and across groups. foldFromHinge and posture turn raw hinge-angle and
 * accelerometer readings into codes in the ranges that foldIs and postureIs check, with 3 and 7
 * meaning unknown.
 */
package com.privarix.app.core

import kotlin.math.abs
import kotlin.math.sqrt

/** Pure, deterministic, NaN/infinity-safe condition evaluation. */
object KotlinConditions {
    fun evalAll(
        types: IntArray,
        req: BooleanArray,
        fg: IntArray,
        snap: IntArray
    ): IntArray {
        // Mismatched array lengths mark every condition unknown (2) instead of indexing out of
        // range.
        if (req.size != types.size || fg.size != types.size) return IntArray(types.size) { 2 }
        // Gives 2 when the actual state is unknown, 1 when it equals req[i], and 0 otherwise; for
        // example, actual true with req false gives 0.
        return IntArray(types.size) { i ->
            val v = actual(types[i], fg[i], snap)
            when (v) {
                null -> 2
                req[i] -> 1
                else -> 0
            }
        }
    }

    /**
     * Slot 0 of the output holds the overall result and slot g+1 holds group g's result; a logic
     * value of 1 means any (OR) and 0 means all (AND).
     */
    fun evalLogic(
        results: IntArray,
        groups: IntArray,
        groupLogic: IntArray,
        interGroupLogic: Int
    ): IntArray {
        val groupCount = groupLogic.size
        // A length mismatch, a logic value other than 0 or 1, or a group index outside groupLogic
        // returns all zeros, so nothing passes.
        if (results.size != groups.size || !valid(interGroupLogic) || groupLogic.any { !valid(it) } ||
            groups.any { it < 0 || it >= groupCount }
        ) return IntArray(groupCount + 1)
        // Having no conditions at all counts as satisfied at every level.
        if (results.isEmpty()) return IntArray(groupCount + 1) { 1 }
        val out = IntArray(groupCount + 1)
        val nonEmpty = buildList {
            for (g in 0 until groupCount) {
                // Only a result of exactly 1 counts as true, so unknown counts as false. Empty
                // groups report 1 but are left out of the inter-group fold. For example, groups
                // [0,0,1], results [1,2,1] and logic [1,0] give 1 for both groups.
                val ok = groups.indices.filter { groups[it] == g }.map { results[it] == 1 }
                if (ok.isEmpty()) out[g + 1] = 1 else out[g + 1] = if (ok.combine(groupLogic[g])) 1 else 0; if (ok.isNotEmpty()) add(out[g + 1] == 1)
            }
        }
        out[0] = if (nonEmpty.combine(interGroupLogic)) 1 else 0
        return out
    }

    fun foldFromHinge(angle: Float, high: Float, low: Float): Int =
        if (!angle.isFinite()) 3 else if (angle >= high) 0 else if (angle <= low) 2 else 1

    /**
     * Returns 7 (unknown) when there is no accelerometer, when nowNs is past staleAtNs, when a
     * component is not finite, or when the magnitude is under 4.
     */
    fun posture(ax: Float, ay: Float, az: Float, hasAccel: Boolean, nowNs: Long, staleAtNs: Long): Int {
        if (!hasAccel || nowNs > staleAtNs || !ax.isFinite() || !ay.isFinite() || !az.isFinite()) return 7
        val m = sqrt(ax * ax + ay * ay + az * az)
        if (m < 4f) return 7
        val x = ax / m
        val y = ay / m
        val z = az / m
        // The z axis is checked first, so a normalized |z| of at least 0.8 gives 0 or 1. Otherwise
        // y or x must reach 0.6 and exceed the other axis; for example, (0, 9.8, 0) normalizes to
        // y=1 and gives 2. Anything else gives 6.
        return when {
            z >= 0.8f -> 0
            z <= -0.8f -> 1
            y >= 0.6f && abs(y) > abs(x) -> 2
            y <= -0.6f && abs(y) > abs(x) -> 3
            x >= 0.6f && abs(x) > abs(y) -> 4
            x <= -0.6f && abs(x) > abs(y) -> 5
            else -> 6
        }
    }

    private fun valid(v: Int) = v == 0 || v == 1
    private fun List<Boolean>.combine(v: Int) = if (v == 1) any { it } else all { it }

    /**
     * A snapshot shorter than six slots makes every kind unknown. Kinds 1 and 3 both negate the
     * screen slot, 7 and 9 test for closed, 8 and 10 test for open, and 16 accepts posture 4 or 5.
     * Kind 19 reads the caller's fg flag instead of the snapshot, and unlisted kinds yield null.
     */
    private fun actual(kind: Int, fgFlag: Int, snap: IntArray): Boolean? {
        if (snap.size < SNAPSHOT_LEN) return null
        val fold = snap[SNAP_FOLD]
        val posture = snap[SNAP_POSTURE]
        return when (kind) {
            0 -> triState(snap[SNAP_SCREEN])
            1 -> triState(snap[SNAP_SCREEN])?.not()
            2 -> triState(snap[SNAP_AOD])
            3 -> triState(snap[SNAP_SCREEN])?.not()
            4 -> triState(snap[SNAP_CHARGING])
            5 -> triState(snap[SNAP_DND])
            6 -> triState(snap[SNAP_DND])?.not()
            7, 9 -> foldIs(fold, FOLD_CLOSED)
            8, 10 -> foldIs(fold, FOLD_OPEN)
            11 -> foldIs(fold, FOLD_HALF)
            12 -> postureIs(posture, 2)
            13 -> postureIs(posture, 3)
            14 -> postureIs(posture, 4)
            15 -> postureIs(posture, 5)
            16 -> postureIs(posture, 4, 5)
            17 -> postureIs(posture, 0)
            18 -> postureIs(posture, 1)
            19 -> triState(fgFlag)
            else -> null
        }
    }

    private fun triState(v: Int) = when (v) { 1 -> true; 0 -> false; else -> null }
    /**
     * Fold codes outside 0..2 and posture codes outside 0..6 give null, so foldFromHinge's 3 and
     * posture's 7 become unknown.
     */
    private fun foldIs(fold: Int, expected: Int) = if (fold !in 0..2) null else fold == expected
    private fun postureIs(p: Int, vararg values: Int) = if (p !in 0..6) null else p in values

    private const val SNAPSHOT_LEN = 6
    private const val FOLD_CLOSED = 0
    private const val FOLD_HALF = 1
    private const val FOLD_OPEN = 2
    private const val SNAP_SCREEN = 0
    private const val SNAP_AOD = 1
    private const val SNAP_CHARGING = 2
    private const val SNAP_DND = 3
    private const val SNAP_FOLD = 4
    private const val SNAP_POSTURE = 5
    private const val FLAT_RATIO = 0.8f
    private const val AXIS_RATIO = 0.6f
}
