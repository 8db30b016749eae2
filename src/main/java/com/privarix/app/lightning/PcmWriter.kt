package com.privarix.app.lightning

import kotlin.jvm.internal.Ref

/**
 * Writes each PCM chunk to the player until the voice is stopped, noting the time
 * to the first audio.
 */
internal class PcmWriter(
    private val voice: LightningVoice,
    private val t0: Long,
    private val player: LightningVoice.PcmPlayer,
    private val played: Ref.BooleanRef,
) : Function1<ByteArray, kotlin.Boolean> {
    override fun invoke(pcm: ByteArray): kotlin.Boolean {
        // Returning false tells the producer to stop sending chunks.
        if (voice.stopped) return false
        // Set only while still negative, so only the first chunk is timed: t0 plus 250 ms gives
        // 250.
        if (voice.lastFirstAudioMs < 0) voice.lastFirstAudioMs = (System.nanoTime() - t0) / 1_000_000
        player.write(pcm)
        played.element = true
        return true
    }
}
