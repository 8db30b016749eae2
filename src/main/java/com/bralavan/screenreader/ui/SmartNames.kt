/*
 * Stores each Boolean it is given as the "smart_names" flag.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object SmartNames : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Core.setFlag("smart_names", enabled)
    }
}
