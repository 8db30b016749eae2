/*
 * Speaks text through the service voice unless the user aborted or the loop generation has moved
 * on since the task was created; a skipped task is logged.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.roles.assist.AssistLog

class SayTask(private val gen: Int, private val service: VoiceChatService, private val text: String) {
    suspend operator fun invoke() {
        if (VoiceChatService.userAbort || gen != VoiceChatService.loopGen) {
            AssistLog.mark("tts_skip_stale gen=${gen} cur=${VoiceChatService.loopGen}")
            return
        }
        service.voice.speak(text)
    }
}
