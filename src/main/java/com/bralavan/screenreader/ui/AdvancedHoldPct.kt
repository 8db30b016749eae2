/*
 * Stores the hold_pct_say toggle as a flag, with no service call.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

object AdvancedHoldPct : (Boolean) -> Unit {
    override operator fun invoke(p: Boolean) { Core.setFlag("hold_pct_say", p) }
}
