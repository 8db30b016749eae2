/*
 * Writes the received Boolean into Core as the "short_links" flag.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object ShortLinks : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Core.setFlag("short_links", enabled)
    }
}
