/*
 * Stores the ocr97_legacy toggle as a flag, with no service call.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

object AdvancedOcrLegacy : (Boolean) -> Unit {
    override operator fun invoke(p: Boolean) { Core.setFlag("ocr97_legacy", p) }
}
