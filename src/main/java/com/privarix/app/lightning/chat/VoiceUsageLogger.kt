package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtUsage

// Class-scope tap that records each message under the "voice" usage tag. No
// capture.
internal object VoiceUsageLogger : (String) -> Unit {
    /**
     * Every message goes under the same "voice" tag, with no filtering.
     */
    override fun invoke(s: String) { LtUsage.add("voice", s) }
}
