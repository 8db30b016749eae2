/*
 * Toggle callback that writes its Boolean to the "list_position" flag through Core.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

private class ListPositionToggle : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        Core.setFlag("list_position", b)
    }
}
