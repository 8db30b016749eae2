/*
 * Adapts the service's gatedExec into a suspend function that maps each LtCall to its JsonObject
 * result.
 */
package com.privarix.app.lightning.chat

import com.google.gson.JsonObject
import com.privarix.app.lightning.LtCall

class GeminiBrainGatedExec(private val service: VoiceChatService) : suspend (LtCall) -> JsonObject { override suspend fun invoke(call: LtCall) = service.gatedExec(call) }
