/*
 * Passes each Boolean it receives to Core.setFlag under the key fixed at construction.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal class FlagToggle(
    private val key: String,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Core.setFlag(key, enabled)
    }
}
