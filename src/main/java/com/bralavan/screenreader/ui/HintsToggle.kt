/*
 * Toggle callback that writes its Boolean to the "hints" flag through Core.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

private class HintsToggle : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        Core.setFlag("hints", b)
    }
}
