/*
 * Supplies the service's model chain for one fixed provider as a no-argument function.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders.Provider

class GroqChatChain(private val service: VoiceChatService, private val provider: Provider) : () -> List<String> { override fun invoke(): List<String> = service.chain(provider) }
