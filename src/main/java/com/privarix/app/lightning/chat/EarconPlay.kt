/*
 * Plays a cue of the given kind through the service voice, with a phone-only speech callback, then
 * logs it to usage; a failed play is logged with null source and clip length.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtMicCue
import com.privarix.app.lightning.LtUsage

class EarconPlay(private val cue: LtMicCue, private val service: VoiceChatService, private val kind: String) {
    suspend operator fun invoke() {
        val p = try {
            cue.play(service, kind, service.lang(), service.voice, EarconPhoneVoice(service)::invoke)
        } catch (e: Exception) {
            null
        }
        LtUsage.add("cue", "kind=${kind} src=${p?.src} clip=${p?.clipMs}ms (phone, parallel)")
    }
}
