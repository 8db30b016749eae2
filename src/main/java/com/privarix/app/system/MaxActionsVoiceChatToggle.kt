/*
 * Wrapper whose run calls VoiceChatService.toggle with the held context.
 */
package com.privarix.app.system

import android.content.Context
import com.privarix.app.lightning.chat.VoiceChatService

internal class MaxActionsVoiceChatToggle(private val context: Context) {
    suspend fun run() = VoiceChatService.toggle(context)
}
