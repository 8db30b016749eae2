package com.privarix.app.lightning

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

private class CloseAudioOnCancelInScope(private val scope: CoroutineScope,
                                        private val job: Deferred<Pack>) : (Throwable?) -> Unit {
    override fun invoke(ex: Throwable?) {
        // Runs only after normal completion; the pack's audio is then closed, and any error while
        // closing is swallowed.
        if (ex == null) runCatching { job.getCompleted().first.close() }
    }
}
