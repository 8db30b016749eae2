package com.privarix.app.lightning.live

import com.google.gson.JsonParser
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Raw PCM16 utilities: clip fade, gain, mixing, disk cache and gain-table parsing.
 */
object LtFxPcm {

    const val RATE = 24000
    const val CEIL = 0.98
    const val KNEE = 0.7
    const val DUCK = 0.5f

    /**
     * Integer division truncates. Example: 23999 samples at 24000 Hz gives 999 ms.
     */
    fun ms(s: ShortArray, rate: Int = RATE): Long = s.size * 1000L / rate

    /** Scales the samples by [gainDb] decibels, passing each one through [limit]. */
    fun applyGain(samples: ShortArray, gainDb: Double): ShortArray {
        // Converts decibels to a linear factor, so +6 dB is about 2.0 and -6 dB about 0.5.
        val g = 10.0.pow(gainDb / 20.0)
        val out = ShortArray(samples.size)
        for (i in samples.indices) out[i] =
            (limit(samples[i] / 32768.0 * g) * 32767.0).toInt().coerceIn(-32768, 32767).toShort()
        return out
    }

    /**
     * Soft limiter: values with |dry| <= KNEE pass unchanged, louder ones are bent
     * smoothly toward CEIL.
     */
    fun limit(dry: Double): Double {
        val a = abs(dry)
        if (a <= KNEE) return dry
        // The knee is at 0.7 and the ceiling at 0.98. For an input of 1.0, tanh(0.3 / 0.28) is
        // about 0.79, giving 0.7 + 0.28 * 0.79 ≈ 0.921. The output approaches 0.98 but never
        // reaches it.
        val limited = KNEE + (CEIL - KNEE) * tanh((a - KNEE) / (CEIL - KNEE))
        return if (dry < 0) -limited else limited
    }

    fun mix(voice: ShortArray, fx: ShortArray, offset: Int, fxGain: Float = DUCK): ShortArray {
        // The output runs past the end of the voice when the fx extends beyond it. Those tail
        // samples hold the fx alone.
        val len = max(voice.size, offset + fx.size)
        val out = ShortArray(len)
        for (i in 0 until len) {
            val ix = i - offset
            // The voice is ducked by fxGain only where it overlaps the fx, and keeps full level
            // elsewhere.
            val vraw = if (i < voice.size) voice[i] * (if (ix in fx.indices) fxGain else 1f) else 0f
            val fxRaw = if (ix in fx.indices) fx[ix].toFloat() else 0f
            out[i] = (vraw + fxRaw).toInt().coerceIn(-32768, 32767).toShort()
        }
        return out
    }

    fun resample(samples: ShortArray, fromRate: Int, toRate: Int): ShortArray {
        if (fromRate == toRate || samples.isEmpty() || fromRate <= 0) return samples
        // At least one output sample is produced. Example: 48000 to 24000 Hz has a step of 2.0 and
        // halves the length.
        val outLen = max(1, (samples.size.toLong() * toRate / fromRate).toInt())
        val out = ShortArray(outLen)
        val step = fromRate.toDouble() / toRate
        for (i in 0 until outLen) {
            val sPos = i * step
            val sIx = sPos.toInt()
            val frac = sPos - sIx
            // Both neighbours are clamped to the last sample, so the tail repeats it instead of
            // reading past the end.
            val a = samples[min(sIx, samples.size - 1)]
            val b = samples[min(sIx + 1, samples.size - 1)]
            out[i] = (a + (b - a) * frac).toInt().toShort()
        }
        return out
    }

    fun downmix(samples: ShortArray, channels: Int): ShortArray {
        if (channels <= 1) return samples
        // A trailing partial frame, with fewer than channels samples, is dropped.
        val out = ShortArray(samples.size / channels)
        for (f in out.indices) {
            // Summing in an Int keeps channel values in range before the average is taken.
            var sum = 0
            for (c in 0 until channels) sum += samples[f * channels + c]
            out[f] = (sum / channels).toShort()
        }
        return out
    }

    fun fadeIn(samples: ShortArray, count: Int): ShortArray {
        val n = min(count, samples.size)
        // Works in place and returns the same array. The gain ramps from 0 up to (n-1)/n.
        for (i in 0 until n) samples[i] = (samples[i] * i / n).toShort()
        return samples
    }

    fun fadeOut(samples: ShortArray, count: Int): ShortArray {
        val n = min(count, samples.size)
        for (i in 0 until n) {
            val idx = samples.size - 1 - i
            // Works in place. The final sample (i = 0) becomes silent.
            samples[idx] = (samples[idx] * i / n).toShort()
        }
        return samples
    }

    // --- Loudness normalization and level presets. ---
    val LEVELS = listOf("loud", "normal", "soft")

    const val TARGET_LUFS = -14.0

    /**
     * Gain in dB that brings a clip from its measured loudness to TARGET_LUFS. If the
     * resulting true peak would stay below -3 dB, up to 6 dB more is added, keeping the
     * peak no higher than -1 dB. Without a loudness value the true peak is brought to
     * -1 dB. The result is clamped to ±12 dB before [trimDb] is added.
     */
    fun gainDb(lufs: Double?, truePeak: Double?, trimDb: Double = 0.0): Double {
        var g: Double
        if (lufs != null && lufs > -60.0) {
            g = TARGET_LUFS - lufs
            if (truePeak != null && truePeak + g < -3.0) {
                // Example: -20 LUFS with a -10 dB peak gives g = 6. The peak lands at -4, which is
                // below -3, so g becomes min(9, 12) = 9.
                g = min(-1.0 - truePeak, g + 6.0) // up to 6 dB more, peak at most -1 dB
            }
        } else if (truePeak != null && truePeak > -60.0) {
            g = -1.0 - truePeak // normalize the peak to -1 dB
        } else {
            g = 0.0
        }
        // Only the measured gain is clamped. trimDb is added afterwards, so the total can go
        // beyond ±12 dB.
        return g.coerceIn(-12.0, 12.0) + trimDb
    }

    /** Gain offset in dB for a level preset from [LEVELS]. */
    fun levelDb(level: String): Double = when (level) {
        "normal" -> -5.0
        "soft" -> -10.0
        else -> 0.0
    }

    fun loop(samples: ShortArray, times: Int, rate: Int = RATE): ShortArray {
        if (times <= 0 || samples.isEmpty()) return samples
        // The length is times * rate samples, so times counts seconds of output, not repetitions
        // of the clip.
        val out = ShortArray(times * rate)
        for (i in out.indices) out[i] = samples[i % samples.size]
        // At 24000 Hz this is 720 samples.
        fadeOut(out, rate * 30 / 1000) // 30 ms fade at the end of the loop
        return out
    }

    fun toBytes(s: ShortArray): ByteArray {
        val b = ByteBuffer.allocate(s.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.asShortBuffer().put(s)
        return b.array()
    }

    fun fromBytes(b: ByteArray): ShortArray? {
        // Empty or odd-length data gives null, so an empty cache file reads as a miss.
        if (b.size < 2 || b.size % 2 != 0) return null
        val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val s = ShortArray(buf.remaining())
        buf.get(s)
        return s
    }

    /** Parses a JSON object of name -> [number, number]; an empty map if the JSON is malformed. */
    fun parseTable(json: String): Map<String, Pair<Double, Double>> = try {
        JsonParser.parseString(json).asJsonObject.entrySet().associate { entry ->
            val arr = entry.value.asJsonArray
            entry.key to Pair(arr[0].asDouble, arr[1].asDouble)
        }
    } catch (e: Exception) {
        emptyMap()
    }

    /** On-disk cache file name: version, file path with '/' as '_', and the gain to one decimal. */
    fun cacheName(version: Long, file: String, gainDb: Double): String =
        "v$version-${file.replace('/', '_')}@${String.format(Locale.US, "%.1f", gainDb)}.pcm"

    fun diskRead(dir: File, name: String): ShortArray? = try {
        File(dir, name).takeIf { it.isFile }?.readBytes()?.let(::fromBytes)
    } catch (e: Exception) { null }

    fun diskWrite(dir: File, name: String, samples: ShortArray) {
        try {
            dir.mkdirs()
            val tmp = File(dir, "$name.tmp")
            tmp.writeBytes(toBytes(samples))
            // Readers never see a partly written file under the final name.
            if (!tmp.renameTo(File(dir, name))) tmp.delete() // write to a temp file, then rename into place
        } catch (e: Exception) { /* cache write failures are ignored */ }
    }

    /** Deletes cached files that don't belong to the given version. */
    fun diskPrune(dir: File, version: Long) {
        try {
            // The trailing '-' stops version 1 from matching files of version 12.
            dir.listFiles()?.forEach { if (!it.name.startsWith("v$version-")) it.delete() }
        } catch (e: Exception) {}
    }

    /** Peak dBFS of the RMS over rate / 50 sample frames in [center - pre, center + post). */
    fun windowDb(
        samples: ShortArray,
        centerMs: Long,
        rate: Int = RATE,
        preMs: Int = 400,
        postMs: Int = 120,
    ): Double {
        if (samples.isEmpty()) return -120.0
        // At 24000 Hz each frame is 480 samples, which is 20 ms.
        val hop = rate / 50
        val s0 = ((centerMs - preMs) * rate.toLong() / 1000).coerceIn(0, samples.size.toLong()).toInt()
        val s1 = ((centerMs + postMs) * rate.toLong() / 1000).coerceIn(0, samples.size.toLong()).toInt()
        var peak = -120.0
        var f = s0
        while (f < s1) {
            // The last frame is cut short at s1 so it stays inside the window.
            peak = max(peak, rmsDb(samples, f, (f + hop).coerceAtMost(s1)))
            f += hop
        }
        return peak
    }

    fun rmsDb(samples: ShortArray, from: Int = 0, to: Int = samples.size): Double {
        val a = from.coerceIn(0, samples.size)
        val b = to.coerceIn(a, samples.size)
        var acc = 0.0
        for (i in a until b) {
            val v = samples[i] / 32768.0
            acc += v * v
        }
        val rms = if (b > a) sqrt(acc / (b - a)) else 0.0
        // Silence, or an empty range, reports a -120 dB floor instead of negative infinity.
        return if (rms <= 1e-9) -120.0 else 20 * log10(rms)
    }

    fun peakDb(samples: ShortArray, from: Int = 0, to: Int = samples.size): Double {
        var peak = 0
        for (i in from.coerceIn(0, samples.size) until to.coerceIn(0, samples.size)) {
            val a = abs(samples[i].toInt())
            if (a > peak) peak = a
        }
        return if (peak == 0) -120.0 else 20 * log10(peak / 32768.0)
    }
}
