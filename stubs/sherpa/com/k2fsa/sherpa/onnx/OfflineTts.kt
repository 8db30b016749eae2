/*
 * Each generate or generateWithCallback call runs espeak-ng anew through synth and decodes its WAV
 * in pcmOf. Unlike sherpa-onnx, the speaker id is ignored, numSpeakers is fixed at 1, and
 * sampleRate is a constant rather than the model's rate.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File

/**
 * Stand-in for sherpa-onnx's offline TTS (the library is not served). The model files of the
 * config are only checked to exist; the speech itself is made by Debian's espeak-ng
 * (`apt-get install espeak-ng`) and handed out as float samples at [sampleRate], as the real
 * engine does. The language follows the model's path ("ar" in it: Arabic, else English).
 */
class OfflineTts(
    @Suppress("UNUSED_PARAMETER") assetManager: AssetManager? = null,
    var config: OfflineTtsConfig,
) {
    private var released = false

    init {
        val model = config.model.vits.model
        require(model.isBlank() || File(model).isFile) { "model not found: $model" }
    }

    fun sampleRate(): Int = RATE

    fun numSpeakers(): Int = 1

    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio =
        GeneratedAudio(synth(text, speed), RATE)

    /** Hands the samples out in chunks; a callback returning 0 stops the generation. */
    fun generateWithCallback(text: String, sid: Int = 0, speed: Float = 1.0f,
                             callback: (samples: FloatArray) -> Int): GeneratedAudio {
        val all = synth(text, speed)
        var at = 0
        while (at < all.size) {
            val n = minOf(CHUNK, all.size - at)
            if (callback(all.copyOfRange(at, at + n)) == 0) break
            at += n
        }
        return GeneratedAudio(all, RATE)
    }

    fun release() { released = true }

    private fun synth(text: String, speed: Float): FloatArray {
        check(!released) { "released" }
        val voice = if (config.model.vits.model.contains("ar")) "ar" else "en-us"
        val wav = File.createTempFile("sherpa", ".wav")
        try {
            val p = ProcessBuilder("espeak-ng", "-v", voice, "-s", (175 * speed).toInt().coerceIn(80, 450).toString(),
                "-w", wav.path, text.ifBlank { " " }).redirectErrorStream(true).start()
            p.inputStream.readBytes()
            if (p.waitFor() != 0) return FloatArray(0)
            return pcmOf(wav.readBytes())
        } finally { wav.delete() }
    }

    /** The 16-bit mono samples of a WAV file as floats, resampled to [RATE]. */
    private fun pcmOf(b: ByteArray): FloatArray {
        var i = 12
        var rate = RATE
        while (i + 8 <= b.size) {
            val id = String(b, i, 4, Charsets.US_ASCII)
            val len = u32(b, i + 4)
            if (id == "fmt ") rate = u32(b, i + 12)
            if (id == "data") {
                val n = minOf(len, b.size - i - 8) / 2
                val src = FloatArray(n) { k -> ((b[i + 8 + 2 * k].toInt() and 0xff) or (b[i + 9 + 2 * k].toInt() shl 8)).toShort() / 32768f }
                if (rate == RATE || n == 0) return src
                val out = FloatArray((n.toLong() * RATE / rate).toInt())
                for (k in out.indices) out[k] = src[minOf(n - 1, (k.toLong() * rate / RATE).toInt())]
                return out
            }
            i += 8 + len + (len and 1)
        }
        return FloatArray(0)
    }

    private fun u32(b: ByteArray, i: Int) =
        (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8) or
            ((b[i + 2].toInt() and 0xff) shl 16) or ((b[i + 3].toInt() and 0xff) shl 24)

    private companion object {
        const val RATE = 22_050
        const val CHUNK = 4_096
    }
}
