/*
 * Stores the stop_order_legacy flag and, like the stop-grace toggle, reapplies it through the
 * speech's applyStopGrace.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

object AdvancedStopOrder : (Boolean) -> Unit {
    override operator fun invoke(p: Boolean) { Core.setFlag("stop_order_legacy", p); ReaderService.instance?.speech?.applyStopGrace() }
}
