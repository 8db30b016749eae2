package com.privarix.app.lightning

import android.util.Log
import com.privarix.app.lightning.LtProviders.Provider

/**
 * Recovery policy: given the user's chosen provider and the keys configured, produce a deterministic,
 * de-duplicated try-order, and run a request across that order until one provider succeeds.
 */
object LtFallback {

    /** The failures that justify moving to the NEXT provider. Any other kind is rethrown at once. */
    private val NEXT = setOf(LtError.Kind.QUOTA, LtError.Kind.HTTP, LtError.Kind.NET, LtError.Kind.NO_KEY, LtError.Kind.EMPTY, LtError.Kind.KEY)

    /** Ordered list of providers to try: the chosen one first, then the remaining providers that have
     *  a key, in a fixed priority (gemini → groq → openai). No duplicates. */
    fun order(chosen: Provider, hasKey: (Provider) -> Boolean): List<Provider> {
        val tail = listOf(Provider.GEMINI, Provider.GROQ, Provider.OPENAI).filter { it != chosen && hasKey(it) }
        // distinct() is a guard only: chosen never appears in tail, so the list has no repeats
        // already.
        return (listOf(chosen) + tail).distinct()
    }

    /**
     * Try [providers] in order with [block]; return the first success. A NEXT-class [LtError] moves to the
     * following provider (its provider id is filled in if blank); any other one is thrown immediately.
     * If all fail, throws the first NEXT-class error seen, or a NO_KEY error when there was nothing to try.
     */
    suspend fun <T> run(providers: List<Provider>, block: suspend (Provider) -> T): T {
        var last: LtError? = null
        for (p in providers) {
            try {
                return block(p)
            } catch (e: LtError) {
                // Non-recoverable kinds abort the whole run; later providers are never tried.
                if (e.kind !in NEXT) throw e
                // Mutates the caught error so the error thrown after all providers fail still
                // names where it came from.
                if (e.provider.isBlank()) e.provider = p.id
                // Keeps the first recoverable error, not the latest, so the final throw reports
                // what went wrong with the chosen provider.
                last = last ?: e
                Log.w("Lightning", "fallback: provider=${p.id} kind=${e.kind} http=${e.status} ${e.detail.take(80)} -> next provider")
            }
        }
        // An empty provider list reaches here with last still null, so the caller sees NO_KEY.
        throw last ?: LtError(LtError.Kind.NO_KEY)
    }
}
