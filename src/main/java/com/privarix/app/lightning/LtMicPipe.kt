/*
 * Streams 16 kHz mono 16-bit PCM into the write end of a pipe on a background thread and hands the
 * read end to a speech recognizer through Intent extras. Audio comes from the microphone, or from
 * LtVoiceTest's feedPcm when that is set. A buffered preroll is written first. While gateUntilNs
 * is in the future, frames are replaced by silence. Call extras before handing the intent over,
 * start to begin writing, and endAudio or close to stop.
 */
package com.privarix.app.lightning

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import kotlin.math.min

class LtMicPipe(private val c: Context) {
    companion object {
        const val RATE = 16000
        /**
         * Deadline on the System.nanoTime clock; gatedFrames counts the frames silenced before it
         * passed.
         */
        @JvmStatic @Volatile var gateUntilNs: Long = 0
        @JvmStatic @Volatile var gatedFrames = 0

        @Volatile private var preroll: ByteArray? = null
        @Volatile private var prerollAt = 0L
        @JvmStatic fun setPreroll(bs: ByteArray?) { preroll = bs; prerollAt = SystemClock.elapsedRealtime(); prerollSent = 0 }
        // Hands out the buffered audio once; stale (2s or older) or empty buffers are dropped.
        @JvmStatic fun takePreroll(): ByteArray? {
            val bs = preroll; preroll = null
            if (bs == null || SystemClock.elapsedRealtime() - prerollAt >= 2000L || bs.isEmpty()) return null
            return bs
        }
        /**
         * Byte count of the preroll written into the stream; setPreroll resets it to 0.
         */
        @JvmStatic @Volatile var prerollSent = 0
    }
    /**
     * Element 0 is the read end and element 1 is the write end.
     */
    private val pipeFds = ParcelFileDescriptor.createPipe()
    private val read: ParcelFileDescriptor = pipeFds[0]
    private val write: ParcelFileDescriptor = pipeFds[1]
    @Volatile private var on = true
    /**
     * Milliseconds from the start() call until audio began flowing; stays -1 until then.
     */
    @Volatile var startedMs = -1L; private set
    val probe = LtHeard.SilenceProbe()
    private var th: Thread? = null

    @SuppressLint("MissingPermission")
    fun start() {
        val t0 = System.nanoTime()
        val thread = Thread({
            val out = ParcelFileDescriptor.AutoCloseOutputStream(write)
            val wav = LtVoiceTest.INSTANCE.feedPcm
            var rec: AudioRecord? = null
            try {
                val buf = ByteArray(640)
                if (wav == null) {
                    val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                    // The buffer is at least 6400 bytes doubled; 6400 bytes is 200 ms at 32000
                    // bytes/s, so it holds at least 400 ms.
                    rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 3200 * 2) * 2)
                    rec.startRecording()
                    startedMs = (System.nanoTime() - t0) / 1_000_000
                    // Preroll bytes go out before any live frame, so the reader gets them first.
                    takePreroll()?.let { out.write(it); prerollSent = it.size }
                    while (on) {
                        val n = rec.read(buf, 0, buf.size)
                        // While the gate is active, mic frames are replaced by silence.
                        if (n > 0 && System.nanoTime() < gateUntilNs) { java.util.Arrays.fill(buf, 0, n, 0); gatedFrames++ }
                        else if (n > 0) probe.feed(buf, n)
                        // A negative read result is an AudioRecord error and ends the loop.
                        if (n > 0) out.write(buf, 0, n) else if (n < 0) break
                    }
                } else {
                    startedMs = (System.nanoTime() - t0) / 1_000_000
                    var idx = 0
                    while (on) {
                        // Each 640-byte chunk is 20 ms of audio. Once the test data runs out, the
                        // rest is zero-filled, and chunks keep coming every 20 ms.
                        val len = min(buf.size, wav.size - idx)
                        if (len > 0) { System.arraycopy(wav, idx, buf, 0, len); idx += len }
                        if (len < buf.size) java.util.Arrays.fill(buf, maxOf(len, 0), buf.size, 0)
                        if (System.nanoTime() < gateUntilNs) { java.util.Arrays.fill(buf, 0); gatedFrames++ }
                        out.write(buf); Thread.sleep(20)
                    }
                }
            } catch (_: Exception) {
            } finally {
                try { rec?.stop() } catch (_: Exception) {}
                try { rec?.release() } catch (_: Exception) {}
                // Closing the write end gives the reader end-of-stream.
                try { out.close() } catch (_: Exception) {}
            }
        }, "lt-mic-pipe")
        thread.start()
        th = thread
    }
    /**
     * Waits up to 300 ms for the writer thread, then closes the read end.
     */
    fun close() {
        on = false
        try { th?.join(300L) } catch (_: Exception) {}
        try { read.close() } catch (_: Exception) {}
    }
    /**
     * Stops the loop only; the thread then closes the write end and leaves the read end open.
     */
    fun endAudio() { on = false }
    fun extras(i: Intent) {
        i.putExtra("android.speech.extra.AUDIO_SOURCE", read)
        i.putExtra("android.speech.extra.AUDIO_SOURCE_CHANNEL_COUNT", 1)
        i.putExtra("android.speech.extra.AUDIO_SOURCE_ENCODING", AudioFormat.ENCODING_PCM_16BIT)
        i.putExtra("android.speech.extra.AUDIO_SOURCE_SAMPLING_RATE", RATE)
    }
}
