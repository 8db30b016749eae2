/*
 * Forwards each Boolean it is given to Core as "emoji_names".
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object EmojiNames : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Core.setFlag("emoji_names", enabled)
    }
}
