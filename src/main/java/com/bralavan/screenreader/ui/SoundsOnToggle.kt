/*
 * Toggle callback that writes its Boolean to the "sounds_on" flag through Core.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

class SoundsOnToggle : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        Core.setFlag("sounds_on", b)
    }
}
