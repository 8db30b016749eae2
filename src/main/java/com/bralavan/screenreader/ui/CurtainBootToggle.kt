/*
 * Persists the curtain_boot flag only; unlike the clip and key toggles, it posts nothing to a
 * running service.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object CurtainBootToggle : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        Core.setFlag("curtain_boot", on)
    }
}
