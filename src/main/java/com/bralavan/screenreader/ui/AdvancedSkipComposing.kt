/*
 * Stores the a17_skip_composing toggle as a flag, with no service call.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

object AdvancedSkipComposing : (Boolean) -> Unit {
    override operator fun invoke(p: Boolean) { Core.setFlag("a17_skip_composing", p) }
}
