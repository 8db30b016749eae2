package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders

// Class-scope OpenAI API-key callback (constructor-held service ref).
internal class OpenAiKey(private val service: VoiceChatService) : () -> String? {
    /**
     * Read fresh from settings each time, so key changes apply immediately.
     */
    override fun invoke(): String? = service.s.key(LtProviders.Provider.OPENAI)
}
