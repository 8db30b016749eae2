package com.privarix.app.lightning.live

import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * Owns the PCM queue and writes it to the AudioTrack.
 *
 * Runs on its own daemon thread (started at construction), which polls the queue.
 * At reply start the track is armed (held, not playing) until [LtVoicePcm.Jitter]
 * reports enough pre-buffered audio. After the reply's tail padding has played
 * out, the track is paused and re-armed for the next reply.
 *
 * [flush] bumps a generation that the writer re-checks between writes, so audio
 * queued before the flush is dropped instead of written.
 */
class VoiceWriter(
    private val rate: Int,
    private val trackOf: () -> AudioTrack?,
    // Whether the writer may start (or pause) the track; while false an armed track stays held.
    private val mayPlay: () -> Boolean = { true },
    private val log: (String) -> Unit,
) {
    private var framesOut = 0L
    // Armed (silent) at reply start; cleared when the track is started.
    @Volatile private var armed = true
    @Volatile private var armFrames = 0L // frames written while armed
    // Padding that ends the reply; recognized by identity in the write loop so the
    // pause decision is based on reply audio only.
    @Volatile private var tail: ByteArray? = null
    @Volatile private var tailLastFrames = 0L // tail frames written by the last chunk
    @Volatile private var turnFrames = 0L // reply audio frames since turn start

    // Set at turn-done (reply output over); the writer then polls faster to measure the
    // drain and pause the track.
    @Volatile private var replyEnded = false

    // Queued PCM chunks; [queuedBytes] is updated under this deque's monitor.
    private val q = LinkedBlockingDeque<ByteArray>()
    @Volatile private var queuedBytes = 0L
    @Volatile private var gen = 0
    @Volatile private var running = true
    private val thread = Thread({ loop() }, "live-voice").apply { isDaemon = true; start() }

    // Gap tracking state (see [LtVoicePcm.Gaps]).
    private val gaps = LtVoicePcm.Gaps()
    @Volatile private var underruns = 0
    @Volatile private var trackUnderruns = 0 // AudioTrack's own underrun counter
    @Volatile var drains = 0 // expected starvation at turn-done (not underruns)
        private set

    @Volatile var toolWaits = 0
        private set
    @Volatile var prebufferedStarts = 0
        private set

    // The tail is recorded before it is queued, so the writer can recognize this exact array by
    // identity when it dequeues it.
    fun endTail(pad: ByteArray) { tail = pad; enqueue(pad); turnDone() }

    fun enqueue(pcm: ByteArray) {
        if (pcm.isEmpty()) return
        gaps.enqueue()
        LiveDiag.notePcm(pcm)
        synchronized(q) {
            queuedBytes += pcm.size
            q.add(pcm)
        }
        LiveDiag.noteJitterDepth(queuedMs().toInt())
    }

    /** ms of PCM queued. */
    fun queuedMs(): Long = queuedBytes / 2 * 1000L / rate.coerceAtLeast(1)
    fun underruns() = underruns

    fun flush() {
        // Clearing under the queue monitor keeps queuedBytes in step with the deque, since enqueue
        // adds under the same lock.
        synchronized(q) { gen++; q.clear(); queuedBytes = 0; framesOut = 0 } // bump gen under the lock, together with clearing the queue
        // The track is not paused here.
        turnFrames = 0L; armFrames = 0L; tailLastFrames = 0L
        gaps.flush()
    }
    fun turnDone() { turnFrames = 0L; gaps.turnDone(); replyEnded = true }
    /** Call when the reply waits on a tool; the following starvation counts as a drain. */
    fun toolWait() { toolWaits++; gaps.turnDone(); replyEnded = true }

    /** Re-arm at reply start so the reply pre-buffers before play. */
    fun arm() { armed = true; armFrames = 0L }
    fun stop() { running = false; thread.interrupt() }

    private fun loop() {
        // Raise the writer thread's priority once, before the loop.
        try { android.os.Process.setThreadPriority(-19) } catch (e: Throwable) {}
        LiveDiag.noteWriter(+1)
        try {
        // On an idle poll after the reply ended, pause once the device has played past the
        // reply audio; otherwise write queued chunks back-to-back.
        while (running) {
            var chunk: ByteArray? = try {
                q.poll(if (replyEnded) 20 else 200, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) { null } // stop() interrupts the poll; while(running) then exits
            if (chunk == null) {
                startIfReady(teardownPending = true) // start a held track so queued audio can drain
                if (replyEnded && !armed) {
                    try {
                        val t = trackOf()
                        // Playback head is a 32-bit unsigned count in an Int, so it is masked to
                        // 0..2^32-1 before subtracting. With no track, ahead is 1 frame rather
                        // than 0.
                        val ahead = t?.let { framesOut - (it.playbackHeadPosition.toLong() and 0xFFFFFFFFL) } ?: 1L
                        if (t != null && LtVoicePcm.Tail.pauseNow(ahead, tailLastFrames) && t.playState == AudioTrack.PLAYSTATE_PLAYING && mayPlay()) { // device played past the reply audio and playback is allowed
                            t.pause(); arm(); replyEnded = false; checkUnderruns(benign = true) // drain done: pause and re-arm; underruns here are expected
                        }
                    } catch (e: Exception) {}
                }
                checkUnderruns(); gaps.idle()
                continue
            }
            val isTail = chunk === tail
            if (!isTail) replyEnded = false // new reply audio cancels reply-end
            // Tail padding marks a natural drain; otherwise report an empty gap that just ended.
            if (isTail) gaps.tailArrived() else gaps.resumed(System.currentTimeMillis()).let { if (it > 0) { LiveDiag.noteEmptyGap(it); LtVoicePcm.Jitter.onGap(it) } }
            // gen and epoch are captured once per burst, so a flush during the pre-buffer wait or
            // a write ends the whole burst.
            val myGen = gen; val epoch = gaps.epoch
            // How far (ms) the written audio is ahead of the playback head.
            var ahead = trackOf()?.let { t ->
                try { (framesOut - (t.playbackHeadPosition.toLong() and 0xFFFFFFFFL)).coerceAtLeast(0) * 1000L / rate } catch (e: Exception) { 0L }
            } ?: 0L
            // The tail is never held back by the jitter gate, so the reply end drains without
            // waiting for more audio.
            if (ahead < 20 && !isTail) {
                // Device is nearly starved: hold until the jitter gate is ready.
                val startedAt = System.currentTimeMillis()
                val hasTurn = turnFrames > 0
                // Only while this generation lasts; checked every 10 ms.
                while (running && gen == myGen &&
                    !LtVoicePcm.Jitter.ready(queuedMs(), System.currentTimeMillis() - startedAt, hasTurn)) {
                    try { Thread.sleep(10) } catch (e: InterruptedException) { break }
                }
            }
            while (chunk != null && running) {
                val len = chunk.size
                // queuedBytes drops as soon as a chunk leaves the queue, even if the write later
                // fails or is skipped after a flush.
                synchronized(q) { queuedBytes -= len }
                // The chunk was already taken off the queue, so breaking here discards it.
                if (gen != myGen) break // flushed since this burst began; don't write stale audio
                startIfReady(teardownPending = false) // start a held track once enough is pre-buffered
                var off = 0
                try {
                    while (off < chunk.size && gen == myGen && running) {
                        var t = trackOf() ?: break
                        var n = t.write(chunk, off, chunk.size - off, AudioTrack.WRITE_BLOCKING)
                        if (n < 0) { LiveDiag.noteDrop(chunk.size - off); log("voice write err $n"); break }
                        // A zero-length write retries after 5 ms without moving the offset.
                        if (n == 0) { Thread.sleep(5); continue }
                        off += n
                        if (gen == myGen) gaps.wrote(System.currentTimeMillis(), epoch)
                    }
                } catch (e: Exception) {
                }
                // Bytes of the current generation that were not written count as dropped.
                if (off < chunk.size && gen == myGen) LiveDiag.noteDrop(chunk.size - off)
                if (gen == myGen) {
                    // Only bytes actually written advance the frame counters.
                    framesOut += off / 2
                    if (chunk !== tail) turnFrames += off / 2
                    if (armed) armFrames += off / 2
                    // Tail frames are remembered only when this chunk is the reply's tail padding.
                    tailLastFrames = if (chunk === tail) off / 2L else 0L
                }
                chunk = q.poll() // write queued chunks back-to-back
            }
            // teardownPending is true only when the queue is empty after the burst.
            startIfReady(q.isEmpty())
            checkUnderruns()
            if (underruns == 0) LtVoicePcm.Jitter.onHealthy()
        }
        } finally { LiveDiag.noteWriter(-1) }
    }

    private fun startIfReady(teardownPending: Boolean) {
        if (armed && LtVoicePcm.Jitter.startNow(armFrames, rate, teardownPending) && mayPlay()) {
            try { trackOf()?.play(); armed = false; armFrames = 0L; prebufferedStarts++ } catch (e: Exception) {}
        }
    }

    private fun checkUnderruns(benign: Boolean = false) {
        val total = try { (trackOf()?.underrunCount) ?: 0 } catch (e: Exception) { 0 }
        // Only the increase since the last read is classified, so each underrun is counted once,
        // either as a drain or as an underrun.
        val delta = total - trackUnderruns
        if (delta <= 0) return
        trackUnderruns = total
        // Underruns during an expected drain (reply end, or a caller-marked benign pause)
        // are counted as drains, not as audible glitches.
        if (benign || LtVoicePcm.Tail.isDrain(replyEnded, queuedBytes)) {
            drains += delta
        } else {
            underruns += delta
            log("voice underrun: total $underruns (+$delta), queued ${queuedMs()} ms")
            LiveDiag.noteUnderrunTrack(underruns)
            // Only adapt the jitter buffer once audio has been written.
            if (framesOut > 0) LtVoicePcm.Jitter.onUnderrun()
        }
    }
}
