package com.privarix.app.lightning.chat

// Class-scope system-prompt callback (constructor-held service ref; calls
// `system()` via the service).
internal class OpenAiSystem(private val service: VoiceChatService) : () -> String {
    /**
     * Built by the service anew on each call.
     */
    override fun invoke(): String = service.system()
}
