/*
 * Passes the service's application context, its s value and current language to the cue's ensure
 * step.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtMicCue

class EarconEnsure(private val cue: LtMicCue, private val service: VoiceChatService) {
    suspend operator fun invoke() {
        cue.ensure(service.applicationContext, service.s, service.lang())
    }
}
