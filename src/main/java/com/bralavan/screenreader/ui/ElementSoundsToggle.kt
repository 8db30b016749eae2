/*
 * Toggle callback that writes its Boolean to the "element_sounds" flag through Core.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

private class ElementSoundsToggle : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        Core.setFlag("element_sounds", b)
    }
}
