/*
 * Switch callback that stores its checked state as the ocr_on flag in Core.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

object OcrOnToggle : (Boolean) -> Unit {

    override fun invoke(it: Boolean) {
        Core.setFlag("ocr_on", it)
    }
}
