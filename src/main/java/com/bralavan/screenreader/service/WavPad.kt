/*
 * Turns raw WAV bytes into a Pcm value and back. parse() checks the RIFF container and yields a
 * Pcm; normalize(), pad() and trim() each return a Pcm, which is the same instance when nothing
 * changes; write() serializes it. padWav() runs parse, pad and write in one call. Every transform
 * allocates new sample bytes rather than editing its input.
 */
package com.bralavan.screenreader.service

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

// Helpers for PCM WAV clips: parse() reads the fmt and data chunks,
// normalize() downmixes to mono 16-bit, resamples to RATE and caps the length
// at MAX_MS, pad() extends short clips with silence, trim() skips leading
// near-silence and fades out the tail, and write() emits a canonical
// 44-byte-header WAV file.
object WavPad {
    const val RATE = 48000

    // Longest clip normalize() keeps.
    const val MAX_MS = 5000

    const val TTS_EARCON_MS = 60

    // Shortest clip length after padding.
    const val MIN_MS = 300

    /**
     * Holds raw interleaved little-endian PCM. frameBytes covers one sample per channel, so a
     * 48000 Hz stereo 16-bit clip with 192000 data bytes lasts 1000 ms.
     */
    class Pcm(val rate: Int, val channels: Int, val bits: Int, val data: ByteArray) {
        val frameBytes: Int get() = channels * bits / 8
        val durationMs: Double
            get() = if (rate > 0 && frameBytes > 0) data.size.toDouble() / frameBytes / rate * 1000 else 0.0
    }

    /**
     * Returns null both for input that does not parse and for clips already at least minMs long,
     * so a caller only rewrites the file when padding happened.
     */
    fun padWav(bytes: ByteArray, minMs: Int = MIN_MS): ByteArray? {
        val pcm = parse(bytes) ?: return null
        val padded = pad(pcm, minMs)
        if (padded === pcm) return null
        return write(padded)
    }

    fun normalize(
        pcm: Pcm,
        rate: Int = RATE,
        maxMs: Int = MAX_MS,
        padMs: Int = MIN_MS,
    ): Pcm {
        val frame = pcm.frameBytes
        // A zero frame size or zero rate would divide by zero below, so such clips are only
        // padded.
        if (frame <= 0 || pcm.rate <= 0) return pad(pcm, padMs)
        // A clip already in the target format and short enough skips resampling.
        if (pcm.bits == 16 && pcm.channels == 1 &&
            pcm.rate == rate && pcm.durationMs <= maxMs
        ) return pad(pcm, padMs)

        val frames = pcm.data.size / frame
        val source = ByteBuffer.wrap(pcm.data).order(ByteOrder.LITTLE_ENDIAN)
        val sampleBytes = pcm.bits / 8
        // Reads one sample scaled to roughly -1..1. 8-bit WAV is unsigned with its midpoint at
        // 128, while the wider widths are signed.
        fun sample(at: Int, channel: Int): Float {
            val offset = at * frame + channel * sampleBytes
            return when (pcm.bits) {
                8 -> ((pcm.data[offset].toInt() and 0xFF) - 128) / 128f
                16 -> source.getShort(offset) / 32768f
                24 -> {
                    // The top byte is left unmasked so its sign extends, which gives a signed
                    // 24-bit value.
                    val n = (pcm.data[offset].toInt() and 0xFF) or
                            ((pcm.data[offset + 1].toInt() and 0xFF) shl 8) or
                            (pcm.data[offset + 2].toInt() shl 16)
                    n / 8_388_608f
                }
                else -> source.getInt(offset) / 2_147_483_648f
            }
        }

        val mono = FloatArray(frames) { index ->
            var value = 0f
            repeat(pcm.channels) { channel -> value += sample(index, channel) }
            value / pcm.channels
        }
        // Output length is the source length scaled by the rate ratio and capped at maxMs. For
        // example, 88200 frames at 44100 Hz become 96000 frames at 48000 Hz, and the 5000 ms cap
        // is 240000 frames. A non-empty clip always yields at least one frame.
        val outputFrames = minOf((frames.toLong() * rate / pcm.rate).toInt(), (rate.toLong() * maxMs / 1000).toInt())
            .coerceAtLeast(if (frames > 0) 1 else 0)
        val output = ByteBuffer.allocate(outputFrames * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (index in 0 until outputFrames) {
            // Interpolates linearly between the two nearest source frames. Both indices are
            // clamped, so the last output frames reuse the final input frame.
            val source = index.toDouble() * pcm.rate / rate
            val near = source.toInt().coerceAtMost(frames - 1)
            val far = (near + 1).coerceAtMost(frames - 1)
            val fraction = (source - near).toFloat()
            val value = mono[near] + (mono[far] - mono[near]) * fraction
            // Multiplying 0.99997 by 32768 truncates to 32767, which keeps full-scale positive
            // input from wrapping to a negative short.
            output.putShort((value.coerceIn(-1f, 0.99997f) * 32768f).toInt().toShort())
        }
        return pad(Pcm(rate, 1, 16, output.array()), padMs)
    }

    fun pad(pcm: Pcm, minMs: Int = MIN_MS): Pcm {
        // Computes the required byte count; 300 ms of 48000 Hz mono 16-bit audio is 14400 frames,
        // or 28800 bytes.
        val need = (pcm.rate.toLong() * minMs / 1000 * pcm.frameBytes).toInt()
        if (pcm.data.size >= need) return pcm
        // copyOf zero-fills the extension, which is already silence for the signed widths.
        val data = pcm.data.copyOf(need)
        if (pcm.bits == 8) {
            // Unsigned PCM centers at 0x80; pad with silence, not digital zeros.
            data.fill(0x80.toByte(), pcm.data.size, need)
        }
        return Pcm(pcm.rate, pcm.channels, pcm.bits, data)
    }

    fun parse(bytes: ByteArray): Pcm? {
        if (bytes.size < 12 ||
            String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE"
        ) return null
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var audioFormat = -1
        var channels = 0
        var rate = 0
        var bits = 0
        var data: ByteArray? = null
        var offset = 12
        // Walks the chunks in order, and a later fmt or data chunk overwrites an earlier one.
        while (offset + 8 <= bytes.size) {
            val id = String(bytes, offset, 4, Charsets.US_ASCII)
            val size = buf.getInt(offset + 4)
            val body = offset + 8
            // Reads the size as unsigned and clamps the body to the buffer end, so a truncated
            // file still yields the data it contains.
            val end = minOf(body + (size.toLong() and 0xFFFFFFFFL), bytes.size.toLong()).toInt()
            if (id == "fmt " && end - body >= 16) {
                audioFormat = buf.getShort(body).toInt() and 0xFFFF
                channels = buf.getShort(body + 2).toInt()
                rate = buf.getInt(body + 4)
                bits = buf.getShort(body + 14).toInt()
            }
            if (id == "data") data = bytes.copyOfRange(body, end)
            offset = body + (end - body) + ((end - body) and 1) // chunks are word-aligned
            // A size with its top bit set has already run to the buffer end, so scanning stops.
            if (size < 0) break
        }
        val d = data ?: return null
        if (audioFormat != 1 || channels <= 0 || rate <= 0 ||
            bits !in intArrayOf(8, 16, 24, 32)
        ) return null
        val frame = channels * bits / 8
        // Drops any trailing partial frame so that later frame math divides evenly.
        return Pcm(rate, channels, bits, d.copyOf(d.size / frame * frame))
    }

    // Drops leading frames whose samples all stay within +/-300, keeps at most
    // maxMs of audio and fades out the last 10 ms. Only 16-bit clips are changed.
    fun trim(pcm: Pcm, maxMs: Int): Pcm {
        if (pcm.bits != 16) return pcm
        val frame = pcm.frameBytes
        val source = ByteBuffer.wrap(pcm.data).order(ByteOrder.LITTLE_ENDIAN)
        val frames = pcm.data.size / frame
        var start = 0
        while (start < frames) {
            var loud = false
            for (channel in 0 until pcm.channels) {
                if (abs(source.getShort((pcm.channels * start + channel) * 2).toInt()) > 300) loud = true
            }
            if (loud) break
            start++
        }
        // A clip that is silent throughout keeps its start instead of becoming empty.
        if (start >= frames) start = 0
        val count = minOf(frames - start, pcm.rate * maxMs / 1000)
        // The fade spans rate/100 frames, for example 480 at 48000 Hz, and never more than the
        // clip.
        val fade = minOf(count, pcm.rate / 100)
        val output = ByteBuffer.allocate(frame * count).order(ByteOrder.LITTLE_ENDIAN)
        for (index in 0 until count) {
            for (channel in 0 until pcm.channels) {
                var value = source.getShort((pcm.channels * (start + index) + channel) * 2).toInt()
                val left = count - index
                // Gain falls linearly from (fade-1)/fade down to 1/fade on the final frame.
                if (left < fade) value = value * left / fade
                output.putShort((pcm.channels * index + channel) * 2, value.toShort())
            }
        }
        return Pcm(pcm.rate, pcm.channels, pcm.bits, output.array())
    }

    /**
     * Uses the canonical layout: the RIFF size is 36 plus the data length, the fmt chunk is 16
     * bytes with format 1, and the byte rate is rate times frameBytes.
     */
    fun write(pcm: Pcm): ByteArray = ByteBuffer.allocate(44 + pcm.data.size)
        .order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + pcm.data.size)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
        .putShort(pcm.channels.toShort()).putInt(pcm.rate)
        .putInt(pcm.rate * pcm.frameBytes).putShort(pcm.frameBytes.toShort())
        .putShort(pcm.bits.toShort())
        .put("data".toByteArray()).putInt(pcm.data.size).put(pcm.data)
        .array()
}
