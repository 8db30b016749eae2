/*
 * Stores the perf_auto_send toggle as a flag, with no service call.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

object AdvancedPerfAutoSend : (Boolean) -> Unit {
    override operator fun invoke(p: Boolean) { Core.setFlag("perf_auto_send", p) }
}
