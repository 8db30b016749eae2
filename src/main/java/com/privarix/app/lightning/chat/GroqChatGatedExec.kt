package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtCall

/**
 * Runs a tool call through the service's gated executor.
 */
class GroqChatGatedExec(private val service: VoiceChatService) : suspend (LtCall) -> Any? { override suspend fun invoke(call: LtCall) = service.gatedExec(call) }
