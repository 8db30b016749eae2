/*
 * Switch callback that stores its checked state as the ocr_contrast flag in Core.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

object OcrContrastToggle : (Boolean) -> Unit {

    override fun invoke(it: Boolean) {
        Core.setFlag("ocr_contrast", it)
    }
}
