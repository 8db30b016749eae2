/*
 * Passes the received Boolean to Core.setFlag as "split_words".
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object SplitWords : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Core.setFlag("split_words", enabled)
    }
}
