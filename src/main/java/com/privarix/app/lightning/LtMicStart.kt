package com.privarix.app.lightning

object LtMicStart {
    @JvmStatic @Volatile var legacy = false

    fun waited(from: Long, maxW: Long, once: Boolean, step: Long = 10L, gateAt: (Long) -> Long): Long {
        if (once) {
            val t = gateAt(from)
            val left = t - from
            // With once set, the gate is checked a single time; e.g. gate at from+250 with maxW
            // 100 returns 100.
            return if (left > 0) minOf(left, maxW) else 0L
        }
        // Step forward in small increments until the gate opens or the maximum wait is reached.
        var now = from
        while (now - from < maxW) {
            if (gateAt(now) <= now) return now - from
            // The step is at least 1 so the loop always moves forward even when the gate is
            // already due.
            now += minOf(step, gateAt(now) - now, maxW - (now - from)).coerceAtLeast(1L)
        }
        return now - from
    }

    /**
     * Waiting happens when forced (legacy by default) or when audio is not gated.
     */
    fun waitBeforeRecognizer(gated: Boolean, force: Boolean = legacy): Boolean = force || !gated
}
