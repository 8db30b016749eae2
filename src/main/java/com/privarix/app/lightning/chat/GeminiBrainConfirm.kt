/*
 * Adapts the service's confirm step into a suspend function taking an LtCall.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtCall

class GeminiBrainConfirm(private val service: VoiceChatService) : suspend (LtCall) -> Boolean { override suspend fun invoke(call: LtCall) = service.confirm(call) }
