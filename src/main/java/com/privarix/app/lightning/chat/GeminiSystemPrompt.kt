/*
 * Supplies the service's system prompt as a no-argument function.
 */
package com.privarix.app.lightning.chat

internal class GeminiSystemPrompt(private val service: VoiceChatService) : () -> String { override fun invoke() = service.system() }
