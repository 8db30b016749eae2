package com.bralavan.screenreader.service

/** A single pending earcon slot for TTS playback. */
class TtsEarconSlot {
    @Volatile private var k: Int = -1
    @Volatile var vol: Float = 1f
        private set
    /**
     * Writing vol before k means a reader that sees a pending k also sees its volume.
     */
    fun put(kind: Int, volume: Float) { vol = volume; k = kind } /* volume first, so it is set once k is visible */
    /**
     * Returns -1 when nothing is pending.
     */
    fun take(): Int = k.also { k = -1 } /* consume the pending earcon */
    fun clear() { k = -1 }
    fun pending(): Boolean = k >= 0

    companion object {
        /** True when an earcon on channel 1 is routed through TTS (not bypassed). */
        fun viaTts(ch: Long, bypass: Boolean): Boolean = ch == 1L && !bypass
    }
}
