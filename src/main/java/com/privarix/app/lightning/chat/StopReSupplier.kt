package com.privarix.app.lightning.chat

import com.privarix.app.lightning.localize

/** Builds the live-mode stop-keyword pattern. */
object LiveStopRules : () -> Regex {
    /**
     * Compiles the localized pattern on each call, so a language switch takes effect next time.
     */
    override operator fun invoke(): Regex = Regex(localize("live_stop_re"))
}
