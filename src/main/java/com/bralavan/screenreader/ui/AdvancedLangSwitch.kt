/*
 * Stores the lang_switch_legacy flag, then reapplies the running service's speech settings when
 * speech exists.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

object AdvancedLangSwitch : (Boolean) -> Unit {
    override operator fun invoke(p: Boolean) { Core.setFlag("lang_switch_legacy", p); ReaderService.instance?.speech?.apply() }
}
