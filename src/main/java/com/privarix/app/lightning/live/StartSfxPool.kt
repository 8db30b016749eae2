package com.privarix.app.lightning.live

import com.privarix.app.lightning.LtSfx
import kotlinx.coroutines.delay

/**
 * Warms the most used clips first, then lets the rest of the catalog trickle in at idle time
 * on the lowest thread priority. With the live mix on, the rest loads only on demand.
 */
internal suspend fun LiveService.startSfxPool(pool: LtSfx.Pool) {
    val t0 = System.currentTimeMillis()
    // A pool that already holds clips is left as it is, so the primary warm-up is skipped.
    val reused = pool.loaded > 0
    if (!reused) {
        if (!s.fxPoolLegacy)
            try { pool.preload(primary = true) } catch (_: Exception) {}
    }
    // The four second pause comes before the live mix check, so the live path returns only after
    // it.
    if (!s.fxPoolLegacy) delay(4000L)
    if (!s.fxPoolLegacy && liveFx != null) {
        liveLog("i", "sfx pool: ${pool.loaded} most used clips warm; live mix on, the rest loads only on demand")
        return
    }
    // no live mix: fill in the rest at the lowest thread priority
    if (reused) liveLog("i", "sfx pool: ${pool.loaded} most used clips already warm, the rest loads in idle time only (never during a turn)")
    val tid = android.os.Process.myTid()
    // If the priority cannot be read, 0 is restored afterwards.
    val old = try { android.os.Process.getThreadPriority(tid) } catch (_: Exception) { 0 }
    try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST) } catch (_: Exception) {}
    val more = try {
        // Outside legacy mode each step waits 30 ms; legacy mode loads without a pause.
        pool.preload(stepMs = if (!s.fxPoolLegacy) 30L else 0L)
    } finally {
        // Restored in finally so a failing preload does not leave this thread at the lowest
        // priority.
        try { android.os.Process.setThreadPriority(old) } catch (_: Exception) {}
    }
    if (!more) liveLog("i", "sfx pool: the rest is already loading (one trickle at a time)")
    else liveLog(
        "i",
        "sfx pool trickle: ${pool.trickled} clips in ${System.currentTimeMillis() - t0} ms, " +
            "${pool.waitedMs} ms of it waiting for idle time (first effect ready in ${pool.firstReadyMs} ms)" +
            if (pool.complete) "" else ", paused: session ended (goes on next session)",
    )
}
