/*
 * Fetches the current screen text from VoiceChatService and returns an empty string if that
 * throws.
 */
package com.privarix.app.lightning.chat

import kotlinx.coroutines.CoroutineScope

internal class ConverseScreenText : suspend @JvmSuppressWildcards (CoroutineScope) -> String {

    override suspend operator fun invoke(scope: CoroutineScope): String = try { VoiceChatService.Companion.screenText() } catch (_: Exception) { "" }
}
