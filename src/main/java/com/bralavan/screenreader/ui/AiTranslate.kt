/*
 * Writes the received Boolean into Core as the "ai_translate" flag.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object AiTranslate : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Core.setFlag("ai_translate", enabled)
    }
}
