package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders

// Class-scope OpenAI base-URL callback, read from the service settings.
internal class OpenAiBaseUrl(private val service: VoiceChatService) : () -> String {
    /**
     * Read on every call, so settings changes apply to the next request.
     */
    override fun invoke(): String = service.s.base(LtProviders.Provider.OPENAI)
}
