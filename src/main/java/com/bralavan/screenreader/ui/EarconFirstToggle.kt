/*
 * Toggle callback that writes its Boolean to the "earcon_first" flag through Core.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

private class EarconFirstToggle : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        Core.setFlag("earcon_first", b)
    }
}
