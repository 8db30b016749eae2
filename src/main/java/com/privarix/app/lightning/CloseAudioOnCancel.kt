package com.privarix.app.lightning

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

private class CloseAudioOnCancel(private val scope: CoroutineScope,
                                 private val job: Deferred<Pack>) : (Throwable?) -> Unit {
    override fun invoke(ex: Throwable?) {
        // A null cause means the job completed normally, so its finished pack is available; its
        // audio is closed and any failure while closing is ignored.
        if (ex == null) runCatching { job.getCompleted().first.close() }
    }
}
