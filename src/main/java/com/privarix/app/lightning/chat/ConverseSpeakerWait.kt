/*
 * Waits for the speaker job to finish, but returns at once if the user aborted or loopGen no
 * longer equals replyGen.
 */
package com.privarix.app.lightning.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ConverseSpeakerWait(private val replyGen: Int, private val speaker: Job) : suspend @JvmSuppressWildcards (CoroutineScope) -> kotlin.Unit {

    override suspend operator fun invoke(scope: CoroutineScope): kotlin.Unit {
        if (VoiceChatService.userAbort || replyGen != VoiceChatService.loopGen) return
        this.speaker.join()
    }
}
