/*
 * Stores the fast_state toggle as a flag, with no service call.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

object AdvancedFastState : (Boolean) -> Unit {
    override operator fun invoke(p: Boolean) { Core.setFlag("fast_state", p) }
}
