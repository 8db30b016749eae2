/*
 * Runs the provider fallback for one chat reply. On invocation it passes the provider order, plus
 * a ConverseProviderAttempt built from the same used ref, service, h, search flag, order and neg
 * tracker, to LtFallback.run, and returns the answer it gives.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtAnswer
import com.privarix.app.lightning.LtFallback
import com.privarix.app.lightning.LtNeg
import com.privarix.app.lightning.LtProviders
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ConverseFallback(private val order: List<LtProviders.Provider>, private val used: Ref.ObjectRef<Any?>, private val service: VoiceChatService, private val h: String?, private val search: Boolean, private val neg: LtNeg) : suspend @JvmSuppressWildcards (CoroutineScope) -> LtAnswer {

    override suspend operator fun invoke(scope: CoroutineScope): LtAnswer = LtFallback.run(order, ConverseProviderAttempt(used, service, h, search, order, neg))
}
