/*
 * Switch callback that stores its checked state as the ocr_upscale flag in Core.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

object OcrUpscaleToggle : (Boolean) -> Unit {

    override fun invoke(it: Boolean) {
        Core.setFlag("ocr_upscale", it)
    }
}
