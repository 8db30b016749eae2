package com.privarix.app.lightning.chat

// True while the service runs and speaks without listening. No capture.
internal object SpeakingIdleCheck : () -> Boolean {
    /**
     * Needs all three flags; stopping the service makes this false.
     */
    override fun invoke(): Boolean = VoiceChatService.speaking && !VoiceChatService.listening && VoiceChatService.running
}
