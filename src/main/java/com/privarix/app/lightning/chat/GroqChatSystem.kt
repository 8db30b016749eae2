/*
 * Exposes the service's system text as a no-argument function, read fresh per call.
 */
package com.privarix.app.lightning.chat

class GroqChatSystem(private val service: VoiceChatService) : () -> String { override fun invoke(): String = service.system() }
