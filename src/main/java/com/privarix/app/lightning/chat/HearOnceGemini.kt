package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders.Provider
import com.privarix.app.lightning.LtStt
import com.privarix.app.lightning.LtWhisper
import kotlinx.coroutines.CoroutineScope

/** Transcribes the recorded PCM once with Gemini speech-to-text, using the stored Gemini key. */
class HearOnceGemini(private val service: VoiceChatService, private val pcm: ByteArray) : suspend (CoroutineScope) -> Any? { override suspend fun invoke(scope: CoroutineScope): Any? =
                            LtStt.gemini(service.s.key(Provider.GEMINI)!!, LtWhisper.wav(pcm), LtStt.hints(service)) }
