package com.privarix.app.lightning.chat

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor

import com.privarix.app.lightning.LightningVoice
import com.privarix.app.lightning.LtMicPipe
import com.privarix.app.lightning.live.LiveAecStore
import com.privarix.app.lightning.live.LtMic
import com.privarix.app.lightning.live.SelfAec

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

/**
 * Always-on barge-in for the chat overlay: while the reply is being spoken,
 * keep the mic open in VOICE_COMMUNICATION + the built-in AEC/NS and look
 * for his voice over the echo of our own speech.
 *
 * The detector is [ChatBargeCore]. When it fires while our speech is playing,
 * the reply is first ducked softly and a [ChatBargeCore.DuckConfirm] decides;
 * if it was not him the volume goes straight back up and the core learns from
 * the false stop. On a real stop the voiced pre-roll (20 ms frames, up to
 * 400 ms) goes into LtMicPipe and [onBarge] is told.
 */
class LtVoiceBarge(
    private val c: Context,
    private val voice: LightningVoice,
    /** "Reply playing" - the trigger; the mic is only open while this is true
     *  and no call is ringing or active. */
    private val speaking: () -> Boolean,
    /** The stop is committed; gets the report line (level, threshold, echo, noise). */
    private val onBarge: (String) -> Unit,
    private val log: (String) -> Unit
) : LightningVoice.RefTap {

    private val core = ChatBargeCore()
    @Volatile private var alive = false
    private var thread: Thread? = null
    /** AEC delay and path learned in earlier sessions, used to seed each new [SelfAec]. */
    private val saved: LiveAecStore.Saved? =
        try { LiveAecStore.load(c, "chat") } catch (_: Exception) { null }

    @Volatile private var aec: SelfAec? = null
    @Volatile private var written = 0L

    fun start() {
        if (alive) return
        alive = true
        voice.refTap = this
        thread = Thread({ loop() }, "lt-chat-barge").apply { isDaemon = true; start() }
        log("voice barge: on (always) - mic VOICE_COMMUNICATION + AEC/NS beside the reply, detector " +
            "7 of 13 frames over max(echo+7, noise+12, -46 dBFS)")
    }

    fun stop() {
        alive = false
        // Detaches only if no other tap has replaced this one in the meantime.
        if (voice.refTap === this) voice.refTap = null
        thread?.interrupt()
        thread = null
        try {
            // Keeps what the canceller learned this session, so the next start is seeded with it.
            aec?.learnedForNext()?.let {
                LiveAecStore.save(c, "chat", it.first, it.second, null)
            }
        } catch (_: Exception) {}
    }

    override fun open(sessionId: Int) {
        synchronized(this) {
            // Replaced under the same lock that pcm() and the mic thread use, so a new session
            // never sees a half-written reference or a stale sample count.
            aec = SelfAec(sessionId).also { a -> saved?.let { a.seed(it.delayMs, it.pathDb) } }
            written = 0
        }
    }

    override fun pcm(b: ByteArray, off: Int, len: Int) {
        // Reads the field once outside the lock; until open() has run there is no reference and
        // incoming speech PCM is discarded.
        val a = aec ?: return
        synchronized(this) {
            // An odd trailing byte is dropped, so only whole 16-bit samples reach the reference
            // and the running sample count stays in step.
            val even = len - (len % 2)          // 16-bit frames only
            a.voice.putBytes(written, b, off, even)
            written += even / 2
        }
    }

    private fun loop() {
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // One 20 ms frame: 320 samples of 16-bit mono at 16 kHz.
        val buf = ByteArray(640)
        val pcm = ShortArray(320)
        // Pre-roll: the last 20 frames (400 ms).
        val pre = ArrayDeque<ByteArray>()
        var mic: Triple<AudioRecord, AcousticEchoCanceler?, NoiseSuppressor?>? = null
        var duckedRms = 0.0
        var duck: ChatBargeCore.DuckConfirm? = null
        var ms = 0L
        var opened = 0L
        // Last seen playback head; -1 until the first frame of a reply.
        var epoch = -1L
        var stalled = 0
        var ignore = 0
        var readerEgress = false
        try {
            while (alive) {
                val inCall = try {
                    am.mode == AudioManager.MODE_IN_CALL || am.mode == AudioManager.MODE_RINGTONE
                } catch (_: Exception) { false }
                if (!speaking() || inCall) {
                    // The reply is over (or a call rings or is active).
                    // Close the mic, drop the duck, wait.
                    mic?.let { m ->
                        core.stats.let { s ->
                            if (s.frames >= 25) log("${s.line(false)} (voice chat reply end)")
                        }
                        shutMic(m)
                    }
                    mic = null
                    // A duck left in place when the reply ends would leave the next reply quiet,
                    // so full volume is restored here.
                    duck?.let { voice.duckSpeech(1f); duck = null }
                    pre.clear()
                    // Sleeping 30 ms keeps the idle poll cheap; an interrupt from stop() ends the
                    // thread.
                    try { Thread.sleep(30) } catch (_: InterruptedException) { return }
                    continue
                }

                if (mic == null) {
                    mic = openRec()
                    if (mic == null) { // mic could not be opened; retry shortly
                        try { Thread.sleep(500) } catch (_: InterruptedException) { return }
                        continue
                    }
                    core.newReply()
                    // Each new reply begins with an ignore window so the onset of our speech is
                    // not taken for his voice.
                    ignore = ChatBargeCore.IGNORE_FRAMES
                    ms = 0L
                    opened = 0L
                    epoch = -1L
                    stalled = 0
                    log("voice barge: listening beside the reply (aec ${if (mic.second != null) "on" else "none"}, " +
                        "ns ${if (mic.third != null) "on" else "none"}, reference " +
                        "${if (aec != null) "our speech PCM" else "none (phone voice: level only)"})")
                }
                val m = mic!!

                var got = 0
                while (alive && got < 640) {
                    val r = m.first.read(buf, got, 640 - got)
                    if (r <= 0) break
                    got += r
                }
                // A short read means the recorder failed or is stopping; the partial frame is
                // dropped and the loop re-checks whether to keep listening.
                if (got < 640) continue

                ms += 20
                val head = voice.headFrames()
                val playing = voice.trackPlaying()
                if (head != null) {
                    // Playback moving again after at least 5 stalled frames:
                    // ignore the onset once more.
                    if (head != epoch && playing) {
                        // A pause of 5 frames (100 ms) or more is treated as a fresh onset, since
                        // restart transients would otherwise look like his voice.
                        if (stalled >= 5) ignore = ChatBargeCore.IGNORE_FRAMES
                        stalled = 0
                    } else stalled++
                    epoch = head
                }

                var echoVoice = false
                var proven = false
                aec?.let { a ->
                    if (head != null) {
                        ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
                            .asShortBuffer().get(pcm)
                        // Locked against pcm() so the reference buffer is not appended to while
                        // the canceller reads it at this playback head.
                        val cleaned = synchronized(this) {
                            // While ducked, the canceller is told the reply plays at the soft
                            // gain, so its echo estimate matches the quieter output.
                            val softGain = if (duck != null) LtMic.SOFT_GAIN else 1f
                            a.process(pcm, 320, head, playing, softGain, 0L, false)
                        }
                        // Only a frame the canceller actually cleaned is written back and trusted;
                        // otherwise the raw frame is measured as it came in.
                        if (cleaned) {
                            ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
                                .asShortBuffer().put(pcm)
                            echoVoice = a.echoOnly()
                            proven = a.gate.trusted
                        }
                    }
                }

                // Poll the accessibility playback state every 200 ms.
                if (ms - opened >= 200) {
                    readerEgress = readerSpeaking(am)
                    opened = ms
                }

                val db = LtMic.level(buf, 640)
                // Copied because buf is reused by the next read and would otherwise overwrite
                // every stored pre-roll frame.
                val frame = buf.copyOf(640)
                pre.addLast(frame)
                // Caps the pre-roll at 20 frames, so at most 400 ms (12800 bytes) goes to the
                // pipeline.
                while (pre.size > 20) pre.removeFirst()

                // Taken before the decrement, so the frame that brings the count to zero is itself
                // still ignored.
                val ign = ignore > 0
                if (ignore > 0) ignore--

                // While ducked, the confirm decides: null = undecided,
                // false = not him (full volume again, learn from the false stop),
                // true = commit.
                var commit = false
                val d = duck
                if (d != null) {
                    // The echo-only flag counts only when the canceller's gate is trusted, so an
                    // unproven canceller cannot veto a real stop.
                    when (d.feed(db, echoVoice && proven)) {
                        // Undecided: the frame is not fed to the core, so the detector's state
                        // stays frozen while the confirm runs.
                        null -> continue
                        false -> {
                            voice.duckSpeech(1f)
                            // Passes the level measured when the duck began, so the core can raise
                            // its bar above speech that fell away with the duck.
                            core.barge.learnFalseStop(duckedRms)
                            log("voice barge: not him (the level fell with the " +
                                "15 dB duck: ${d.over} of ${d.frames} " +
                                "frames still over) -> back to full volume")
                            duck = null
                            continue
                        }
                        true -> {
                            duck = null
                            commit = true
                        }
                    }
                }

                if (!commit && core.feed(db, true, ign, readerEgress, echoVoice, proven)) {
                    // Detector fired: while our speech is playing, duck softly
                    // and confirm first; otherwise commit at once.
                    if (head != null) {
                        duck = ChatBargeCore.DuckConfirm(core.barge.threshold, core.barge.voicedAvg)
                        duckedRms = core.barge.voicedAvg
                        voice.duckSpeech(LtMic.SOFT_GAIN)
                        continue
                    }
                    commit = true
                }
                if (!commit) continue

                // Commit: hand the pre-roll to the listening pipeline and release the mic.
                val pb = ByteArrayOutputStream().also { o ->
                    pre.forEach { f -> o.write(f) }
                }.toByteArray()
                LtMicPipe.setPreroll(pb)
                val why = "his voice ${String.format(Locale.US, "%.0f", core.barge.voicedAvg)} dB over thr " +
                    "${String.format(Locale.US, "%.0f", core.barge.threshold)} dB (echo " +
                    "${String.format(Locale.US, "%.0f", core.barge.echo)}, noise " +
                    "${String.format(Locale.US, "%.0f", core.barge.noise)}) after $ms ms"
                log("voice barge: $why -> stop the reply, listen again with " +
                    "${pre.size * 20} ms pre-roll")
                log("${core.stats.line(true)} (voice chat)")
                // Resets the detector before the mic is shut, so the next reply starts without
                // this one's levels.
                core.newReply()
                pre.clear()
                shutMic(m); mic = null

                // A failing callback must not end the barge thread, so any exception is swallowed.
                try { onBarge(why) } catch (_: Exception) {}
                // Wait up to 2 s for the reply to stop before listening again.
                var safety = 0
                // 100 polls of 20 ms bound the wait at 2 s, so a reply that never reports stopping
                // cannot hold the loop forever.
                while (alive && speaking() && safety++ < 100) {
                    try { Thread.sleep(20) } catch (_: InterruptedException) { return }
                }
                // The confirmed stop's soft duck is let go once the reply has stopped.
                voice.duckSpeech(1f)
            }
        } catch (e: Exception) {
            log("voice barge: stopped (${e.javaClass.simpleName})")
        } finally {
            // Covers both an exception and a normal exit through stop(), so the recorder and
            // effects are always released, and the speech goes back to full volume.
            mic?.let { shutMic(it) }
            voice.duckSpeech(1f)
        }
    }

    private fun shutMic(m: Triple<AudioRecord, AcousticEchoCanceler?, NoiseSuppressor?>) {
        m.first.stop(); m.first.release()
        m.second?.release(); m.third?.release()
    }

    @SuppressLint("MissingPermission")
    private fun openRec(): Triple<AudioRecord, AcousticEchoCanceler?, NoiseSuppressor?>? {
        return try {
            val rate = 16000
            // At least 5120 bytes, i.e. 8 frames (160 ms) of 16 kHz mono, so reads of 640 bytes do
            // not overrun on devices with a smaller minimum.
            val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(5120)
            // VOICE_COMMUNICATION, so the platform's echo cancellation applies.
            val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min)
            // A recorder that failed to initialise is released at once; null makes the loop retry
            // after 500 ms.
            if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return null }
            val a = try {
                // Echo canceller and noise suppressor are optional; either may be null and
                // listening continues without it.
                if (AcousticEchoCanceler.isAvailable())
                    AcousticEchoCanceler.create(rec.audioSessionId)?.apply { setEnabled(true) }
                else null
            } catch (_: Exception) { null }
            val ns = try {
                if (NoiseSuppressor.isAvailable())
                    NoiseSuppressor.create(rec.audioSessionId)?.apply { setEnabled(true) }
                else null
            } catch (_: Exception) { null }
            rec.startRecording()
            Triple(rec, a, ns)
        } catch (e: Exception) {
            log("voice barge: mic could not open (${e.javaClass.simpleName})")
            null
        }
    }

    /** Whether an accessibility reader is playing audio right now. */
    private fun readerSpeaking(am: AudioManager): Boolean = try {
        am.activePlaybackConfigurations.any {
            it.audioAttributes.usage == AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY
        }
    } catch (_: Exception) { false }
}
