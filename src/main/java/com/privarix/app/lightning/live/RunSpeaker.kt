package com.privarix.app.lightning.live

import com.privarix.app.R
import com.privarix.app.lightning.LtGames
import com.privarix.app.lightning.LtSfx
import com.privarix.app.lightning.LtUserIntent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay

/**
 * Speaks queued phrases one at a time together with their tagged effects. The phase is
 * SPEAKING while it talks and goes back to LISTENING once the queue is empty.
 */
internal suspend fun LiveService.runSpeaker(q: ReceiveChannel<String>) {
    for (s in q) {
        // A stopped service ends the loop and leaves the rest of the queue unspoken.
        if (!running.get()) break
        extSpeaking = true
        if (LiveService.status.value.phase != LiveService.Phase.SPEAKING)
            set(LiveService.Phase.SPEAKING, getString(R.string.live_speaking))
        // passages interleave voice and effects at their tags
        val gen = hushGen
        for (seg in LtSfx.segments(s)) {
            if (gen != hushGen) break // hushed while speaking: pending segments are dropped
            if (seg.text.isNotBlank()) {
                try { voice.speak(seg.text) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
            }
            seg.fx?.let { fxName ->
                if (this.s.sfx && LtUserIntent.mayPlay(fxName)) {
                    // A tick with no positive count runs for 5.
                    if (LtSfx.parse(fxName).first == "tick") autoTick(LtSfx.parse(fxName).second.takeIf { it > 0 } ?: 5)
                    else try {
                        // live session: mixed into the live output. -1 = no mixer.
                        // recency-gate the repeats
                        val r = liveFx?.let {
                            // The same effect within 4 seconds counts as 0 ms, so it is neither
                            // played nor waited for.
                            if (LtSfx.playedRecently(fxName, 4000)) 0L
                            else it.play(LtSfx.parse(fxName).first, LtSfx.parse(fxName).second).also { ms -> if (ms >= 0) LtSfx.markPlayed(fxName) }.also { ms ->
                                if (ms >= 0) liveLog("i", "sfx $fxName -> live mix $ms ms")
                            }
                        } ?: -1L
                        // Waits at most 1.8 seconds for a live mix clip; with no mixer the player
                        // is capped the same way.
                        if (r >= 0) delay(minOf(r, 1800L))
                        else sfxPlayer?.playOne(fxName, maxMs = 1800L)
                    } catch (e: CancellationException) { throw e } catch (_: Exception) {}
                }
            }
        }
        voiceFailed()
        // Clamped at zero so an extra decrement cannot make the count negative.
        queued = (queued - 1).coerceAtLeast(0)
        // Pending timers start and the phase goes back to listening only when nothing is left
        // queued.
        if (queued == 0) {
            extSpeaking = false
            if (timerAfterSpeech) {
                timerAfterSpeech = false
                LtGames.startPending() // the words are out, the timer starts
            }
            // Only a SPEAKING phase is changed, so a phase set elsewhere in the meantime is kept.
            if (running.get() && LiveService.status.value.phase == LiveService.Phase.SPEAKING)
                set(LiveService.Phase.LISTENING, getString(R.string.live_listening))
        }
    }
}
