/*
 * Captures microphone speech as 16 kHz mono PCM-16, ends the capture with an energy endpointer,
 * wraps the samples in a WAV header and posts them as multipart form data to a transcription
 * endpoint. record returns raw PCM, so its bytes go through wav before transcribe can send them as
 * a WAV clip. record returns null when the recorder cannot be set up, and an empty array when no
 * speech was heard. END_SILENCE_MS is volatile shared state that the capture loop reads, so
 * changing it affects a capture already in progress. rms and cut are standalone energy helpers.
 */
package com.privarix.app.lightning

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder

object LtWhisper {
    const val MODEL = "whisper-large-v3-turbo"
    private const val RATE = 16000

    // ms of silence after speech that ends a recording
    @SuppressLint("MissingPermission")
    @Volatile var END_SILENCE_MS = 700

    /**
     * Silence means a 2xx reply whose text is blank, while Fail carries a short reason.
     */
    sealed class Result {
        data class Text(val text: String) : Result()
        object Silence : Result()
        data class Fail(val why: String) : Result()
    }

    // energy endpointer: capture starts counting at speech and closes on the silence after it.
    suspend fun record(onLevel: (Boolean) -> Unit = {}): ByteArray? = withContext(Dispatchers.IO) {
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) return@withContext null
        // a throwing AudioRecord constructor degrades to null instead of crashing.
        val rec = try {
            AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, RATE)
        )
        } catch (e: Throwable) { return@withContext null }
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return@withContext null }
        // 320 samples at 16 kHz is one 20 ms frame, which is why total and the silence counters
        // step by 20.
        val frame = ShortArray(320)
        // idle timeout: 6s without speaking -> give up; 12s total cap.
        val maxIdle = 6_000; val maxTotal = 12_000
        // start is the elapsed ms at which speech was first detected, and stays -1 until then.
        // lastVoice is the ms of non-speech since the latest voiced frame, and voiced is the
        // summed ms of all voiced frames.
        var total = 0; var start = -1; var lastVoice = 0; var voiced = 0
        // adaptive floor: noise level averaged over frames 9..16; speech must exceed 3x that (min 450).
        var preRec = 0.0; var warm = 0
        val sink = ByteArrayOutputStream()
        try {
        rec.startRecording()
        while (true) {
            coroutineContext.ensureActive()
            val n = rec.read(frame, 0, frame.size)
            if (n <= 0) break
            // A full 20 ms is added even when read returns fewer than 320 samples.
            total += 20
            val level = rms(frame, n)
            // Running mean: frame 9 sets preRec to its level, frame 10 gives (old + level) / 2,
            // and so on through frame 16, which leaves the mean of eight frames.
            if (++warm in 9..16) preRec = (preRec * (warm - 9) + level) / (warm - 8)
            // the first 8 frames are dropped
            if (warm <= 8) continue
            val thr = if (warm > 16) maxOf(preRec * 3.0, 450.0) else 600.0
            // Nothing counts as speech before frame 17, so detection waits 320 ms from the start.
            val voice = warm > 16 && level > thr
            // Every frame from the 9th on is stored, including the quiet before speech, as
            // little-endian 16-bit samples.
            val buf = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (k in 0 until n) buf.putShort(frame[k])
            sink.write(buf.array())

            if (voice) {
                if (start < 0) { start = total; onLevel(true) }
                voiced += 20
                lastVoice = 0
            } else if (start >= 0) lastVoice += 20

            // There are three exits: 6 s with no speech yet; END_SILENCE_MS of quiet after at
            // least 200 ms (ten frames) of speech; or the 12 s cap. With 700 ms, 35 quiet frames
            // in a row end the capture.
            if ((start < 0 && total > maxIdle) || (start >= 0 && lastVoice >= END_SILENCE_MS && voiced >= 200) || total >= maxTotal) {
                break
            }
        }
        } finally {
            // stop can throw, and the empty catch makes sure release still runs.
            try { rec.stop() } catch (e: Exception) {}; rec.release()
        }
        // An empty array, unlike null, means the recorder worked but heard no speech.
        if (start < 0) byteArrayOf() else sink.toByteArray()
    }

    /** transcribe a WAV clip through an OpenAI-compatible /audio/transcriptions endpoint.
     *  A blank transcript is reported as Silence. */
    fun transcribe(key: String, wav: ByteArray, language: String?, base: String = LtProviders.Provider.GROQ.base!!,
                   prompt: String? = null): Result {
        val boundary = "----fmd" + System.nanoTime()
        val out = ByteArrayOutputStream()
        // Each text part is a boundary line, a Content-Disposition header, a blank line and then
        // the value.
        fun field(name: String, value: String) { out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n").toByteArray()) }
        field("model", MODEL); field("response_format", "json"); field("temperature", "0")
        // Only a two-letter primary tag is sent. "en-US" becomes "en", while "fil" is dropped and
        // the server picks the language.
        language?.let { it.substringBefore('-').let { ln -> if (ln.length == 2) field("language", ln) } }
        prompt?.takeIf { it.isNotBlank() }?.let { field("prompt", it) }   // optional text to bias the transcription
        out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"speech.wav\"\r\nContent-Type: audio/wav\r\n\r\n").toByteArray())
        // The closing boundary ends with two extra dashes.
        out.write(wav); out.write("\r\n--$boundary--\r\n".toByteArray())

        // Any exception, from the network or from JSON parsing, becomes a Fail carrying only the
        // exception's class name.
        return try {
            val c = (URL("$base/audio/transcriptions").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 30_000
                doOutput = true
                setRequestProperty("Authorization", "Bearer $key")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
            c.outputStream.use { it.write(out.toByteArray()) }
            val code = c.responseCode
            // errorStream can be null, which leaves an empty body.
            val body = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            c.disconnect()
            // The error text is cut to 80 characters after the status code.
            if (code !in 200..299) Result.Fail("HTTP $code ${LtHttp.errorMessage(body).take(80)}")
            else {
                val text = JsonParser.parseString(body).asJsonObject.get("text")?.asString?.trim().orEmpty()
                if (text.isBlank()) Result.Silence else Result.Text(text)
            }
        } catch (e: Exception) { Result.Fail(e.javaClass.simpleName) }
    }

    fun rms(buf: ShortArray, n: Int): Double {
        var s = 0.0; for (i in 0 until n) s += buf[i].toDouble() * buf[i]
        // Example: samples 300 and -400 give sqrt((90000 + 160000) / 2) ≈ 353.6.
        return if (n == 0) 0.0 else Math.sqrt(s / n)
    }

    /** frame range from the first to the last frame above threshold, padded by 300ms on each side;
     *  null if no frame is above threshold. */
    fun cut(energies: List<Double>, frameMs: Int, threshold: Double): IntRange? {
        val first = energies.indexOfFirst { it > threshold }
        if (first < 0) return null
        val last = energies.indexOfLast { it > threshold }
        // This is integer division, so a frameMs of 20 gives 15 frames of padding, and frames
        // longer than 300 ms give none.
        val pad = 300 / frameMs
        // The end is exclusive and clamped. With 20 ms frames, first 20 and last 30 in 40 frames
        // give 5 until 40.
        return (maxOf(0, first - pad)) until minOf(energies.size, last + pad + 1)
    }

    /** wrap raw PCM-16 mono in a WAV header at the given sample rate (16k default). */
    fun wav(pcm: ByteArray, rate: Int = RATE): ByteArray {
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts the 36 header bytes after that field plus the data.
        h.put("RIFF".toByteArray()); h.putInt(36 + pcm.size); h.put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()); h.putInt(16); h.putShort(1); h.putShort(1); h.putInt(rate)
        // The byte rate is rate * 2 for one channel of 2-byte samples, so 16000 gives 32000; block
        // align is 2 and there are 16 bits per sample.
        h.putInt(rate * 2); h.putShort(2); h.putShort(16)
        h.put("data".toByteArray()); h.putInt(pcm.size)
        return h.array() + pcm
    }
}
