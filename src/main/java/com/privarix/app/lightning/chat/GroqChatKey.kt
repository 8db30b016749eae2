/*
 * Reads the stored key for a fixed provider at each call and may return null.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders.Provider

class GroqChatKey(private val service: VoiceChatService, private val provider: Provider) : () -> String? { override fun invoke(): String? = service.s.key(provider) }
