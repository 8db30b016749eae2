/*
 * Starts the sound effect named by id with the flag false, and ignores any exception from the sfx
 * player so the caller carries on.
 */
package com.privarix.app.lightning.chat

import kotlinx.coroutines.CoroutineScope

internal class ConverseSfxPlay(private val service: VoiceChatService, private val id: String) : suspend @JvmSuppressWildcards (CoroutineScope) -> kotlin.Unit {

    override suspend operator fun invoke(scope: CoroutineScope): kotlin.Unit {
        try {
            service.sfx.start(id, false)
        } catch (_: Exception) {
        }
    }
}
