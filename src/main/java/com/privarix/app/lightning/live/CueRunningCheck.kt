/*
 * Exposes the service's running flag as a no-argument Boolean callback.
 */
package com.privarix.app.lightning.live

internal class CueRunningCheck(private val service: LiveService) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return service.running.get()
    }
}
