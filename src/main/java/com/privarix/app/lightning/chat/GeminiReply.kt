/*
 * Adapts the Gemini call into a function of system prompt, contents and optional tools. It reads
 * the key and the model chain from the service and records a latency mark after each step before
 * calling generate.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtLat
import com.privarix.app.lightning.LtProviders.Provider
import com.privarix.app.lightning.LtReply
import com.google.gson.JsonArray

/** Wywołanie Gemini z kluczem i łańcuchem modeli z ustawień. */
internal class GeminiReply(private val service: VoiceChatService) : (String, JsonArray, JsonArray?) -> LtReply {
    override fun invoke(sys: String, contents: JsonArray, tools: JsonArray?): LtReply {
        LtLat.mark("tools_built")
        val key = service.s.key(Provider.GEMINI)
        LtLat.mark("key_read")
        val chain = service.chain(Provider.GEMINI)
        LtLat.mark("chain")
        return service.gemini.generate(key, sys, contents, tools, chain)
    }
}
