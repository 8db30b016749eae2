package com.privarix.app.lightning

import kotlinx.coroutines.Deferred

/** One fetched piece of cloud speech: its audio and the settings it was made with. */
internal typealias Pack = Pair<LtTts.Audio, LtTts.Cfg>

/**
 * Suspends until the job finishes; its failure or cancellation is rethrown here.
 */
internal suspend fun awaitJob(job: Deferred<Pack>): Pack = job.await()
