package com.privarix.app.lightning.chat

/** Returns the heard text unchanged. */
class HearOrEventText : suspend (String) -> String? { override suspend fun invoke(text: String): String? = text }
