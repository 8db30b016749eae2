/*
 * Forwards each Boolean it is given to Core.setFlag as "ai_screen_summary".
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object AiScreenSummary : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Core.setFlag("ai_screen_summary", enabled)
    }
}
