/*
 * A switch callback that stores its state in Core's "confine_popups" flag.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal object ConfinePopupsToggle : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        Core.setFlag("confine_popups", v)
    }
}
