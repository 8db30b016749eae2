/*
 * Toggle callback that writes its Boolean to the "tts_earcons" flag through Core.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

private class TtsEarconsToggle : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        Core.setFlag("tts_earcons", b)
    }
}
