/*
 * Stores the Boolean it receives as the "announce_caller" flag through Core.setFlag.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object AnnounceCaller : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Core.setFlag("announce_caller", enabled)
    }
}
