package com.privarix.app.lightning.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * After [at] ms, plays the sound [tok] if the live session is still running and
 * sounds are on.
 */
internal class DelayedLiveSfx(private val at: Long, private val service: LiveService,
        private val tok: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(at)
        // Checked only after the delay, so a session that stopped while waiting plays nothing.
        if (!service.running.get()) return
        if (service.s.sfx) {
            com.privarix.app.lightning.LtSfx.playLiveNow(tok)
        }
    }
}
