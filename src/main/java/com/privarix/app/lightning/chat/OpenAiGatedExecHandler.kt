package com.privarix.app.lightning.chat

import com.google.gson.JsonObject
import com.privarix.app.lightning.LtCall

// Class-scope OpenAI gated-exec callback. Receives the VoiceChatService
// instance explicitly.
internal class OpenAiGatedExecHandler(private val service: VoiceChatService) : suspend (LtCall) -> JsonObject {
    /**
     * Hands every OpenAI call to the service's gatedExec.
     */
    override suspend fun invoke(c: LtCall) = service.gatedExec(c)
}
