@file:JvmName("ReaderLinkKt")

package com.privarix.app.lightning.live

import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads frames from the reader pipe until it ends or breaks.  A frame is
 * [byte type][int samples][long frame][int rate][int length][payload]:
 * type 1 is little-endian 16-bit audio for [chain]'s reference, 2 stops it,
 * 3 is echo text.  [onAudio] runs after each accepted audio chunk.
 */
internal fun readFrames(input: DataInputStream, chain: ReaderAec.Chain, onAudio: () -> Unit) {
    try {
        while (true) {
            val type = input.readByte().toInt()
            val samplesWritten = input.readInt()
            val writtenFrame = input.readLong()
            val sampleRate = input.readInt()
            val payloadLen = input.readInt()

            // A length outside 0 to 4,000,000 bytes ends the session: the stream cannot resync,
            // and the bound caps the allocation.
            if (payloadLen !in 0..4_000_000) return
            val payload = ByteArray(payloadLen)
            // The whole payload is read even for unknown types, which keeps the stream aligned on
            // the next header.
            input.readFully(payload)
            when (type) {
                1 -> {
                    // An odd trailing byte is dropped; 3 payload bytes give one sample.
                    val pcm = ShortArray(payload.size / 2).also {
                        ByteBuffer.wrap(payload)
                            .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it)
                    }
                    // Chunks with a rate outside 8 to 48 kHz are read past but neither fed nor
                    // counted.
                    if (sampleRate in 8_000..48_000) {
                        chain.ref.audio(samplesWritten, writtenFrame, pcm, sampleRate)
                        onAudio()
                    }
                }
                2 -> chain.ref.stop(writtenFrame)
                3 -> ReaderEcho.add(String(payload, Charsets.UTF_8), writtenFrame)
                else -> Unit // other types are skipped
            }
        }
    } catch (_: Exception) {
        // end of stream or a broken frame: the session ends
    }
}
