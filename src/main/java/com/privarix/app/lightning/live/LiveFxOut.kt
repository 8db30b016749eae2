package com.privarix.app.lightning.live

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.privarix.app.lightning.LtSfx
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Live's own output for sound effects: effect PCM from the effect pool, played on a static
 * AudioTrack by one worker thread, so effects never wait behind the model's voice. [ref], when
 * set, gets every effect it plays for echo cancellation (the microphone hears them too).
 */
class LiveFxOut(c: Context, private val rate: Int = LtSfx.Synth.RATE) {

    internal val pool = LtSfx.Pool(c.applicationContext)
    private val worker: ExecutorService = Executors.newSingleThreadExecutor(LiveThreadFactory())
    @Volatile private var track: AudioTrack? = null
    /** Effects played, for the session's log. */
    @Volatile var played = 0
        private set
    /** Gets the samples of each effect as it is written (the echo reference). */
    @Volatile var ref: ((ShortArray, Int) -> Unit)? = null

    /** Loads the effects of [ids] into the pool in the background. */
    fun preload(ids: List<String>) {
        worker.execute(LiveTask(ids, 3, this))
    }

    /** Plays effect [id] ([n]: its count, for a tick); its length in ms, or -1 when it is unknown. */
    fun play(id: String, n: Int): Long {
        if (LtSfx.of(id) == null) return -1L
        val samples = try { pool.get(LtSfx.token(id, n)) } catch (_: Exception) { return -1L }
        if (samples.isEmpty()) return -1L
        stop()
        val t = newTrack(samples.size)
        track = t
        worker.execute(LiveFxTask(this, t, samples, samples.size, if (ref != null) 0 else 1))
        return samples.size * 1000L / rate
    }

    /** Stops the effect playing now. */
    fun stop() {
        track?.let { t ->
            track = null
            try { t.stop() } catch (_: Exception) {}
            t.release()
        }
    }

    fun release() {
        stop()
        worker.shutdownNow()
    }

    private fun newTrack(frames: Int): AudioTrack = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        .setAudioFormat(AudioFormat.Builder().setSampleRate(rate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setBufferSizeInBytes(frames.coerceAtLeast(256) * 2)
        .setTransferMode(AudioTrack.MODE_STATIC).build()

    companion object {
        /** Writes the effect and plays it, handing the samples to the echo reference first. */
        @JvmStatic
        fun writePlayPcm(out: LiveFxOut, track: AudioTrack, samples: ShortArray, count: Int) {
            try { out.ref?.invoke(samples, count) } catch (_: Exception) {}
            writePlay(out, track, samples, count)
        }

        /** Writes the effect into its static track and plays it; a stopped track is left alone. */
        @JvmStatic
        fun writePlay(out: LiveFxOut, track: AudioTrack, samples: ShortArray, count: Int) {
            if (out.track !== track) return
            try {
                track.write(samples, 0, count)
                track.play()
                out.played++
            } catch (_: Exception) {}
        }

        @JvmStatic
        fun preloadAll(ids: List<*>, out: LiveFxOut) {
            for (id in ids) {
                val token = id?.toString() ?: continue
                try { out.pool.get(token) } catch (_: Exception) {}
            }
        }

        /** The worker thread: a daemon, above normal priority for audio. */
        @JvmStatic
        fun newWorkerThread(r: Runnable): Thread = Thread({
            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO) } catch (_: Throwable) {}
            r.run()
        }, "live-fx").apply { isDaemon = true }
    }
}
