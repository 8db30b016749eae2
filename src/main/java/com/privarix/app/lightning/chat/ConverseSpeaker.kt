/*
 * Drains a channel of reply sentences and speaks each one, stopping as soon as the user aborts or
 * the reply generation no longer matches the loop's current generation. The first sentence also
 * records reply flags and latency marks, and it installs the play-start hook. With sfx on, each
 * sentence is split into segments that alternate speech and effects; otherwise only its text part
 * is spoken. The very first piece may go through the phone-only voice path, and say() is used if
 * that attempt fails.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtLat
import com.privarix.app.lightning.LtReact
import com.privarix.app.lightning.LtSfx
import com.privarix.app.lightning.LtText
import com.privarix.app.roles.assist.AssistLog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.NonCancellable

/**
 * Odtwarza odpowiedź zdanie po zdaniu z kolejki; przy włączonych sfx zdanie idzie segmentami.
 * Pierwszy fragment może iść przez phoneOnly(), reszta — zwykłym say().
 */
internal suspend fun converseSpeaker(
    queue: Channel<String>,
    replyGen: Int,
    spoken: Ref.IntRef,
    service: VoiceChatService,
    userFx: String,
    firstViaPhone: Boolean,
    phoneDone: Ref.BooleanRef
) {
    // first_audio is the speak_first mark plus the voice's reported first-audio delay, with a
    // negative delay clamped to zero; for example, a mark of 1000 and a delay of 250 give 1250,
    // and a missing mark counts as 0.
    fun markFirstAudio() {
        val t0 = LtLat.of("speak_first") ?: 0L
        LtLat.markAt("first_audio", t0 + service.voice.lastFirstAudioMs.coerceAtLeast(0L))
    }
    /** Pierwszy kawałek przez phoneOnly(); gdy się nie uda — zwykłe say(). */
    suspend fun sayIt(text: String) {
        if (VoiceChatService.userAbort || replyGen != VoiceChatService.loopGen) return
        if (!firstViaPhone || phoneDone.element || text.isBlank()) {
            service.say(text, replyGen)
            if (spoken.element == 0) markFirstAudio()
            return
        }
        // Set before the attempt, so every later piece takes the say() path even when the phone
        // attempt fails.
        phoneDone.element = true
        if (!VoiceChatService.speaking) { VoiceChatService.speaking = true; AssistLog.mark("tts_start gen=$replyGen") }
        val ok = try {
            // NonCancellable lets the phone playback run to completion even if the caller is
            // cancelled; any exception counts as failure and falls back to say().
            withContext(NonCancellable) {
                if (VoiceChatService.userAbort || replyGen != VoiceChatService.loopGen) false
                else service.voice.phoneOnly(text)
            }
        } catch (e: Exception) { false }
        if (ok) markFirstAudio() else service.say(text, replyGen)
    }

    for (s in queue) {
        // Checked before each sentence, so a barge-in or a newer loop generation drops the rest of
        // the queue.
        if (VoiceChatService.userAbort || replyGen != VoiceChatService.loopGen) return
        val speakable = LtText.speakable(s).ifBlank { s }
        LtReact.noteReply((LtReact.turnReply + " " + s).trim())
        if (spoken.element == 0) {
            service.replied = true
            if (AssistLog.llmMs < 0L) AssistLog.llmMs += System.currentTimeMillis()   // ujemny znacznik startu → czas trwania
            AssistLog.llmOk = true
            AssistLog.mark("llm_response")
            LtReact.onModel(speakable)
            LtLat.mark("speak_first")
            service.voice.onPlayStart = { if (VoiceChatService.speaking) LtReact.onFirstSound() }
        }
        if (service.s.sfx) {
            // Przy pierwszym zdaniu usuń efekt użytkownika z segmentów.
            LtSfx.perform(LtSfx.segments(speakable).let {
                if (spoken.element == 0) LtSfx.without(it, userFx) else it
            }, emptyList(), { sayIt(it) }) { service.sfx(it) }
        } else sayIt(LtSfx.split(speakable).first.ifBlank { if (LtSfx.split(speakable).second.isNotEmpty()) "" else speakable })
        if (spoken.element == 0) { LtLat.mark("first_spoken"); LtLat.mark("first_done") }
        // spoken counts handled sentences; zero gates the first-sentence work here and the
        // first_sentence mark in ConverseSplitter.
        spoken.element++
    }
}
