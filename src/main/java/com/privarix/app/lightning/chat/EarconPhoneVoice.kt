/*
 * Forwards text to the service voice's phone-only output.
 */
package com.privarix.app.lightning.chat

class EarconPhoneVoice(private val service: VoiceChatService) {
    suspend operator fun invoke(s: String) {
        service.voice.phoneOnly(s)
    }
}
