/*
 * Tries one provider for a chat reply. It records the provider in the shared used ref and marks
 * latency. It then asks that provider's brain for an answer, passing the voice-context prompt and
 * the search flag. It reports success or failure to neg and rethrows errors once that bookkeeping
 * is done.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.R
import com.privarix.app.lightning.LtAnswer
import com.privarix.app.lightning.LtError
import com.privarix.app.lightning.LtGameFlow
import com.privarix.app.lightning.LtLat
import com.privarix.app.lightning.LtNeg
import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.LtUsage
import com.privarix.app.roles.assist.AssistLog
import kotlin.jvm.internal.Ref

internal class ConverseProviderAttempt(private val used: Ref.ObjectRef<Any?>, private val service: VoiceChatService, private val h: String?, private val search: Boolean, private val order: List<LtProviders.Provider>, private val neg: LtNeg) : suspend @JvmSuppressWildcards (LtProviders.Provider) -> LtAnswer {

    override suspend operator fun invoke(p: LtProviders.Provider): LtAnswer {
        // This is set before the call so that, if answering throws, the shared ref still names the
        // provider that was tried.
        used.element = p.id
        LtLat.mark("try_" + p.id)
        val ans: LtAnswer
        try {
            ans = service.brainOf(p).answer(LtGameFlow.withNote(service.withVoiceCtx(h)), search, service.getString(R.string.lt_cancelled))
        } catch (e: LtError) {
            // With more than one provider, a failing one is remembered so it is tried last for a while
            if (order.size > 1 && neg.providerFail(p.id, try { service.s.key(p) } catch (_: Exception) { null }, e)) LtUsage.add("chat", "cache " + p.id + ": " + e.kind + " " + e.detail.take(60) + " -> tried last for a while")
            // The error is rethrown so the caller sees every LtError; the usage note is written
            // only when neg.providerFail returns true.
            throw e
        }
        // A failing key lookup becomes null, so success is still reported to neg.
        neg.providerOk(p.id, try { service.s.key(p) } catch (_: Exception) { null })
        // For example, provider id "a" with model "m" gives "a/m".
        used.element = p.id + "/" + ans.model
        AssistLog.mark("llm_model=" + ans.model)
        return ans
    }
}
