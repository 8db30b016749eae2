/*
 * Stores the Boolean it receives as the "ai_describe_image" flag through Core.setFlag.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object AiDescribeImage : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Core.setFlag("ai_describe_image", enabled)
    }
}
