package com.privarix.app.lightning.chat

import kotlinx.coroutines.CoroutineScope
import z2.f0_2

internal class ConverseSpeakerWait(private val replyGen: Int, private val speaker: f0_2) : suspend @JvmSuppressWildcards (CoroutineScope) -> kotlin.Unit {

    override suspend operator fun invoke(scope: CoroutineScope): kotlin.Unit {
        // Skips waiting on the speaker when the user aborted or a newer reply generation has
        // started.
        if (VoiceChatService.userAbort || replyGen != VoiceChatService.loopGen) return
        this.speaker.g()
    }
}
