package com.privarix.app.lightning

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Coroutine body of the player's playOne: suspends until [d] is completed. */
class PlayOneAwait(private val d: CompletableDeferred<Unit>) {
    /**
     * The scope argument is unused; the wait ends only when the deferred completes.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        d.await()
    }
}
