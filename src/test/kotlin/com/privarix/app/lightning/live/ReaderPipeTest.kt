package com.privarix.app.lightning.live

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/** The screen reader's pipe (speech PCM and spoken text for Live's echo cancelling) as Live reads it. */
class ReaderPipeTest {

    private fun DataOutputStream.frame(type: Int, utterance: Int, frameMs: Long, rate: Int, payload: ByteArray) {
        writeByte(type); writeInt(utterance); writeLong(frameMs); writeInt(rate); writeInt(payload.size); write(payload)
    }

    @Test
    fun audioAtUsableRatesFeedsTheReferenceAndOtherFramesKeepTheStreamAligned() {
        val pcm = ByteArray(320) { (it % 7).toByte() } // 160 samples, little-endian
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            frame(1, 1, 100, 16_000, pcm)
            frame(3, 1, 100, 0, "Settings, button".toByteArray())
            frame(9, 0, 0, 0, ByteArray(5))          // unknown type: read past
            frame(1, 1, 110, 96_000, pcm)            // rate out of range: not fed
            frame(1, 1, 110, 16_000, pcm)
            writeByte(1); writeInt(1); writeLong(0); writeInt(16_000); writeInt(-1) // broken length: the session ends
            frame(1, 1, 120, 16_000, pcm)
        }
        val chain = ReaderAec.Chain()
        var fed = 0
        readFrames(DataInputStream(ByteArrayInputStream(bytes.toByteArray())), chain) { fed++ }
        assertEquals(2, fed)
        assertEquals(110L, chain.ref.lastAudioMs)
        assertEquals(16L * 100 + 320, chain.ref.end)
    }

    @Test
    fun earlyMicFramesWithASeededDelayReadTheReferenceAsSilence() {
        val chain = ReaderAec.Chain()
        chain.ref.audio(1, 0, ShortArray(1600) { 1000 }, 16_000)
        chain.seedDelayMs(300)
        // Delayed by 300 ms, the frame's reference lies before the first sample: nothing to cancel.
        assertFalse(chain.process(ShortArray(320) { 500 }, 320, 20))
    }
}
