/*
 * Transcribes the recorded PCM once with Whisper: the PCM is wrapped as WAV and sent with the STT
 * key and a prompt built from the service's hints.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtStt
import com.privarix.app.lightning.LtWhisper
import kotlinx.coroutines.CoroutineScope

class HearOnceWhisperB(private val service: VoiceChatService, private val pcm: ByteArray) : suspend (CoroutineScope) -> Any? { override suspend fun invoke(scope: CoroutineScope): Any? =
                                LtWhisper.transcribe(service.s.sttKey()!!, LtWhisper.wav(pcm), null, prompt = LtStt.whisperPrompt(LtStt.hints(service))) }
