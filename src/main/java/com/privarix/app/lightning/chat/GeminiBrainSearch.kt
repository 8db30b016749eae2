package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtProviders.Provider
import com.privarix.app.lightning.LtReply
import com.google.gson.JsonArray

/** Runs a Gemini search with the stored Gemini key and model chain. */
class GeminiBrainSearch(private val service: VoiceChatService) : (String, JsonArray) -> LtReply { override fun invoke(sys: String, contents: JsonArray): LtReply = service.gemini.search(service.s.key(Provider.GEMINI), sys, contents, service.chain(Provider.GEMINI)) }
