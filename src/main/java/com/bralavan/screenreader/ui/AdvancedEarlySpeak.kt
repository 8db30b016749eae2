/*
 * Stores the early-speak toggle as "1" or "0", then has any running reader service apply it.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

object AdvancedEarlySpeak : (Boolean) -> Unit {
    override operator fun invoke(p: Boolean) { Core.set("early_speak", if (p) "1" else "0"); ReaderService.instance?.applyEarlySpeak() }
}
