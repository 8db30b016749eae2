package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtCall

// Class-scope OpenAI confirm callback. Receives the VoiceChatService
// instance explicitly.
internal class OpenAiConfirmHandler(private val service: VoiceChatService) : suspend (LtCall) -> Boolean {
    /**
     * Hands every OpenAI call to the service's confirm.
     */
    override suspend fun invoke(c: LtCall) = service.confirm(c)
}
