package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders

// Class-scope OpenAI chain callback (constructor-held service ref).
internal class OpenAiChain(private val service: VoiceChatService) : () -> List<String> {
    /**
     * Asked of the service on every call, not cached.
     */
    override fun invoke(): List<String> = service.chain(LtProviders.Provider.OPENAI)
}
