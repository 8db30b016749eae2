package com.bralavan.screenreader.service

import android.content.Context
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.PowerManager
import android.os.Process
import com.bralavan.screenreader.core.Core

/**
 * Keeps the media audio path open while sounds go to the media channel: one streaming AudioTrack
 * plays silence, and earcons are mixed into it ([play]) instead of going through SoundPool, so
 * they start without the delay of waking the output. It runs only while the screen is on, the
 * sound channel is MEDIA and the core's mixer bit (HOT_MIXER) is set; [update] applies that.
 */
class MediaKeepAlive {
    private class Voice(val pcm: ShortArray, val volume: Float, val rate: Float, val hardDuck: Boolean) {
        var pos = 0.0
    }

    @Volatile var running = false
        private set
    private var track: AudioTrack? = null
    private var thread: Thread? = null
    private val voices = ArrayList<Voice>()

    /** Starts or stops the loop to match the screen, channel and mixer setting. */
    fun update(c: Context) {
        val screenOn = runCatching { c.getSystemService(PowerManager::class.java)!!.isInteractive }.getOrDefault(true)
        // The sound channel follows the speech channel when unset or SAME, as in Sounds.
        val r = Core.get("sound_channel")
        val channel = if (r == AudioChannel.SAME || r.isEmpty()) AudioChannel.of(Core.get("speech_channel")) else AudioChannel.of(r)
        if (screenOn && channel == AudioChannel.MEDIA && Core.hot(Core.HOT_MIXER, true)) start() else stop()
    }

    @Synchronized
    private fun start() {
        if (running) return
        val min = AudioTrack.getMinBufferSize(WavPad.RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val t = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioChannel.MEDIA.attributes(false))
                .setAudioFormat(AudioFormat.Builder().setSampleRate(WavPad.RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(maxOf(min, FRAMES * 2 * 2))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (_: Throwable) { return }
        track = t
        running = true
        t.play()
        thread = Thread({ loop(t) }, "fsr-keepalive").apply { start() }
    }

    @Synchronized
    fun stop() {
        running = false
        thread?.interrupt()
        thread = null
        track = null
        synchronized(voices) { voices.clear() }
    }

    /**
     * Mixes [pcm] (16-bit mono samples at WavPad.RATE, as Sounds keeps them for the mixer) in at
     * [volume] and playback [rate]; false when the loop is not running.
     */
    fun play(pcm: ShortArray, volume: Float, rate: Float = 1f, hardDuck: Boolean = false): Boolean {
        if (!running) return false
        synchronized(voices) { voices.add(Voice(pcm, volume, if (rate > 0f) rate else 1f, hardDuck)) }
        return true
    }

    private fun loop(t: AudioTrack) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val mix = FloatArray(FRAMES)
        val out = ShortArray(FRAMES)
        try {
            while (running && track === t) {
                java.util.Arrays.fill(mix, 0f)
                synchronized(voices) {
                    // A hard-ducking voice keeps the others at 15% while it plays.
                    val duck = if (voices.any { it.hardDuck }) 0.15f else 1f
                    val it = voices.iterator()
                    while (it.hasNext()) {
                        val v = it.next()
                        val g = v.volume * (if (v.hardDuck) 1f else duck)
                        var i = 0
                        while (i < FRAMES) {
                            val at = v.pos.toInt()
                            if (at >= v.pcm.size) break
                            mix[i] += v.pcm[at] * g
                            v.pos += v.rate
                            i++
                        }
                        if (v.pos.toInt() >= v.pcm.size) it.remove()
                    }
                }
                for (i in 0 until FRAMES) out[i] = mix[i].coerceIn(-32768f, 32767f).toInt().toShort()
                // Blocking write: the track's pace sets the loop's pace.
                if (t.write(out, 0, FRAMES) < 0) break
            }
        } catch (_: Throwable) {
        } finally {
            runCatching { t.stop() }
            runCatching { t.release() }
            if (track === t) running = false
        }
    }

    companion object {
        /** Frames per write: 10 ms at WavPad.RATE. */
        private const val FRAMES = WavPad.RATE / 100

        @JvmStatic
        fun runLoop(k: MediaKeepAlive, t: AudioTrack) = k.loop(t)
    }
}
