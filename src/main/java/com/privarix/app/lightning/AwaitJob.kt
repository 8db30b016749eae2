package com.privarix.app.lightning

import kotlinx.coroutines.Deferred

/**
 * Suspends until the job finishes; its failure or cancellation is rethrown here.
 */
internal suspend fun awaitJob(job: Deferred<Pack>): Pack = job.await()
