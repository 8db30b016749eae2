/*
 * Wrapper whose run calls VoiceChatService.startExplicit with the held context, suspending until
 * it returns.
 */
package com.privarix.app.system

import android.content.Context
import com.privarix.app.lightning.chat.VoiceChatService

internal class MaxActionsVoiceChatStart(private val context: Context) {
    suspend fun run() = VoiceChatService.startExplicit(context)
}
