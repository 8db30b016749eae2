package com.privarix.app.lightning

/** Level gate with hang-over: a frame passes when its level is OPEN_DB above the tracked noise floor
 *  and above ABS_OPEN_DB; after such a frame the gate stays open for HANG_FRAMES more frames. The
 *  floor follows drops quickly and rises slowly. When gating is off, every frame passes. */
class LtTickGate {
    private var floor = Double.NaN
    private var hang = 0
    fun pass(db: Double, lockEver: Boolean): Boolean {
        if (!lockEver) { reset(); return true }
        if (floor.isNaN()) floor = db
        val breath = db > maxOf(floor + OPEN_DB, ABS_OPEN_DB)
        if (breath) hang = HANG_FRAMES
        else {
            floor = if (db < floor) .7 * floor + .3 * db else .97 * floor + .03 * db
            if (hang > 0) hang--
        }
        return breath || hang > 0
    }
    fun reset() { floor = Double.NaN; hang = 0 }

    companion object {
        const val ABS_OPEN_DB = -45.0
        const val HANG_FRAMES = 6
        const val OPEN_DB = 12.0
    }
}
