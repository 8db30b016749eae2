/*
 * Plays one named cue through the service's sfx player; a null cue or a failed play does nothing.
 */
package com.privarix.app.lightning.chat

import java.util.concurrent.CancellationException

internal class ConverseSpeakPlayer(private val service: VoiceChatService) : suspend @JvmSuppressWildcards (String?, Boolean) -> kotlin.Unit {

    override suspend operator fun invoke(cue: String?, done: Boolean): kotlin.Unit {
        try {
            // The second argument is 1800 when done is true, otherwise 4000.
            this.service.sfx.playOne(cue ?: return, if (done) 1800L else 4000L)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; other exceptions are
            // swallowed.
            throw e
        } catch (_: Exception) {
        }
    }

}
