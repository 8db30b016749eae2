package com.privarix.app.lightning

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/**
 * eSpeak NG in process over [EspeakNative]: the library loads once, its data unpacks from the
 * assets to filesDir/espeak, and each utterance streams its samples to the caller as PCM16.
 */
object LtEspeak {

    /** Milliseconds from the call to the first samples of the last utterance; -1 until known. */
    @Volatile @JvmStatic var lastFirstAudioMs: Long = -1L

    @Volatile private var ready: Boolean? = null
    @Volatile private var started = 0L
    @Volatile private var firstSeen = false

    /** Loads the library and the voice data once; false when either is missing. */
    @Synchronized
    fun load(context: Context): Boolean {
        ready?.let { return it }
        val ok = try {
            System.loadLibrary("lt_espeak")
            val data = File(File(context.filesDir, "espeak"), "espeak-ng-data")
            // phondata marks a finished unpack.
            if (!File(data, "phondata").isFile) copyAssets(context, "espeak-ng-data", data)
            EspeakNative.init(data.absolutePath) > 0
        } catch (t: Throwable) {
            false
        }
        ready = ok
        return ok
    }

    /**
     * Speaks [text] in [lang] ("ar"/"en") with [variant] (e.g. "f3"; blank for the default),
     * [rate] in words per minute and [pitch] 0..99. [onOpen] gets the sample rate before any
     * audio; [onPcm] gets the PCM16 chunks and returns false to stop. Throws [LtError] when
     * eSpeak is not available.
     */
    fun speak(context: Context, text: String, lang: String, variant: String, rate: Int, pitch: Int,
              onOpen: (Int) -> Unit, onPcm: (ByteArray) -> Boolean) {
        if (!load(context)) throw LtError(LtError.Kind.NO_KEY, "engine eSpeak NG not available")
        val voice = (if (lang == "ar") "ar" else "en-us") + if (variant.isBlank()) "" else "+$variant"
        var rateNow = 0
        val sink = EspeakNative.Sink { samples, sampleRate ->
            if (sampleRate != rateNow) { rateNow = sampleRate; onOpen(sampleRate) }
            val b = ByteArray(samples.size * 2)
            for (i in samples.indices) { b[2 * i] = samples[i].toInt().toByte(); b[2 * i + 1] = (samples[i].toInt() shr 8).toByte() }
            onPcm(b)
        }
        started = System.nanoTime()
        firstSeen = false
        lastFirstAudioMs = -1L
        val r = EspeakNative.speak(text, voice, rate.coerceIn(80, 450), pitch.coerceIn(0, 99),
            LightningKeysSink(sink))
        if (r < 0) throw LtError(LtError.Kind.FORMAT, "eSpeak NG $r")
    }

    /** Hands one chunk to [sink], timing the first of the utterance. */
    @JvmStatic
    fun deliverAudio(sink: EspeakNative.Sink, samples: ShortArray, sampleRate: Int): Boolean {
        if (!firstSeen) {
            firstSeen = true
            lastFirstAudioMs = (System.nanoTime() - started) / 1_000_000
        }
        return sink.onAudio(samples, sampleRate)
    }

    fun stop() {
        if (ready == true) EspeakNative.stop()
    }

    private fun copyAssets(context: Context, src: String, dst: File) {
        val names = context.assets.list(src)
        // An empty listing is a file.
        if (names.isNullOrEmpty()) {
            dst.parentFile?.mkdirs()
            context.assets.open(src).use { i -> FileOutputStream(dst).use { o -> i.copyTo(o) } }
        } else {
            dst.mkdirs()
            for (n in names) copyAssets(context, "$src/$n", File(dst, n))
        }
    }
}
