package com.privarix.app.lightning

import kotlinx.coroutines.CompletableDeferred

/** Completes [d] with `Unit` when invoked; used by the player's playOne. */
class PlayOneResume(private val d: CompletableDeferred<Unit>) : () -> Unit {
    /**
     * Only the first call completes the deferred; later calls change nothing.
     */
    override fun invoke() {
        d.complete(Unit)
    }
}
