package com.privarix.app.lightning.live

import android.content.Context
import com.privarix.app.util.DevLogSend
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Counters of the Live voice path ([VoiceWriter]): PCM received, jitter depth, writers alive,
 * empty gaps, dropped bytes and track underruns, read back as one [line]; [postRemoteNow] sends
 * a report to the developer's ntfy topic.
 */
object LiveDiag {
    private val pcmBytes = AtomicLong()
    private val chunks = AtomicInteger()
    @Volatile private var jitterMs = 0
    @Volatile private var jitterMaxMs = 0
    private val writers = AtomicInteger()
    private val gaps = AtomicInteger()
    @Volatile private var gapMaxMs = 0L
    private val dropped = AtomicLong()
    @Volatile private var underruns = 0

    fun notePcm(pcm: ByteArray) {
        chunks.incrementAndGet()
        pcmBytes.addAndGet(pcm.size.toLong())
    }

    fun noteJitterDepth(ms: Int) {
        jitterMs = ms
        if (ms > jitterMaxMs) jitterMaxMs = ms
    }

    /** +1 when a writer thread starts, -1 when it ends. */
    fun noteWriter(delta: Int) { writers.addAndGet(delta) }

    fun noteEmptyGap(ms: Long) {
        gaps.incrementAndGet()
        if (ms > gapMaxMs) gapMaxMs = ms
    }

    fun noteDrop(bytes: Int) { dropped.addAndGet(bytes.toLong()) }

    fun noteUnderrunTrack(total: Int) { underruns = total }

    fun reset() {
        pcmBytes.set(0); chunks.set(0); jitterMs = 0; jitterMaxMs = 0
        gaps.set(0); gapMaxMs = 0; dropped.set(0); underruns = 0
    }

    fun line(): String =
        "pcm ${chunks.get()} chunks ${pcmBytes.get()} B, jitter ${jitterMs} ms (max $jitterMaxMs), " +
            "writers ${writers.get()}, gaps ${gaps.get()} (max $gapMaxMs ms), dropped ${dropped.get()} B, " +
            "underruns $underruns"

    /** Posts [text] with the counters to the developer's topic, on the calling thread. */
    @JvmStatic
    fun postRemoteNow(c: Context, text: String) {
        val topic = DevLogSend.topic() ?: return
        val body = text + "\n" + line()
        val conn = URL("https://ntfy.sh/$topic").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"; conn.connectTimeout = 10000; conn.readTimeout = 15000
            conn.doOutput = true
            conn.setRequestProperty("Title", "live diag")
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            conn.outputStream.use { o -> o.write(body.lines().joinToString("\n") { DevLogSend.scrub(it) }.toByteArray(Charsets.UTF_8)) }
            conn.responseCode
        } catch (_: Exception) {
        } finally { conn.disconnect() }
    }

    /** [postRemoteNow] on a background thread. */
    fun postRemote(c: Context, text: String) {
        val app = c.applicationContext
        Thread(LiveTask(app, 2, text), "live-diag").apply { isDaemon = true }.start()
    }
}
