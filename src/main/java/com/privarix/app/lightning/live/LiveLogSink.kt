/*
 * Forwards each message string to the service log at level "i".
 */
package com.privarix.app.lightning.live

internal class LiveLogSink(private val service: LiveService) : Function1<String, Unit> {
    override fun invoke(m: String) {
        service.liveLog("i", m)
    }
}
