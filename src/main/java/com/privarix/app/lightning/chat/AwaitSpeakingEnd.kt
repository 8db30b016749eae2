package com.privarix.app.lightning.chat

import kotlinx.coroutines.delay

/** Czeka, aż TTS dokończy mówić (najwyżej 200 × 50 ms). */
internal suspend fun awaitSpeakingEnd(gen: Int) {
    var guard = 0
    // Ends after about 10 s at most, or at once on abort or when a newer generation starts.
    while (VoiceChatService.speaking && !VoiceChatService.userAbort && gen == VoiceChatService.loopGen && guard++ < 200)
        delay(50)
}
