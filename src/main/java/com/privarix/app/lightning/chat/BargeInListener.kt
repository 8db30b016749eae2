package com.privarix.app.lightning.chat

import com.privarix.app.roles.assist.AssistLog
import com.privarix.app.lightning.LtUsage

// Class-scope barge-in listener: on the main thread, stops speech when the user
// talks while the service is speaking and not listening.
internal class BargeInListener(private val service: VoiceChatService) : (String) -> Unit {
    override fun invoke(why: String) {
        // Posted to the main thread; the state is checked again there because it may have changed
        // since the callback fired.
        service.mainH.post {
            if (VoiceChatService.speaking && !VoiceChatService.listening) {
                AssistLog.mark("voice_barge_in")
                LtUsage.add("voice", "barge-in by voice: $why")
                // Reason text goes only to the usage log.
                service.userStopSpeaking(true, swallow = true)
            }
        }
    }
}
