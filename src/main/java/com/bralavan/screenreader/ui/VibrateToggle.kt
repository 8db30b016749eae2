/*
 * Toggle callback that writes its Boolean to the "vibrate" flag through Core.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

private class VibrateToggle : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        Core.setFlag("vibrate", b)
    }
}
