/*
 * Tries to acquire the service's media hold and returns the result; any Throwable, not just an
 * Exception, turns into false.
 */
package com.privarix.app.lightning.chat

import kotlinx.coroutines.CoroutineScope

internal class ConverseHoldAcquire(private val service: VoiceChatService) : suspend @JvmSuppressWildcards (CoroutineScope) -> Boolean {

    override suspend operator fun invoke(scope: CoroutineScope): Boolean {
        try {
            return service.mediaHold.acquire()
        } catch (_: Throwable) {
            return false
        }
    }
}
