package com.privarix.app.lightning

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

internal class CloseAudioOnCancel(private val scope: CoroutineScope,
                                 private val job: Deferred<Pack>) : (Throwable?) -> Unit {
    override fun invoke(ex: Throwable?) {
        // A null cause means the job completed normally; its audio is closed in the scope.
        if (ex == null) scope.launch { awaitJob(job).first.close() }
    }
}
