/*
 * Forwards each Boolean it receives to Core as "read_scroll".
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object ReadScroll : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Core.setFlag("read_scroll", enabled)
    }
}
