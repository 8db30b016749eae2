/*
 * Toggle callback that writes its Boolean to the "announce_windows" flag through Core.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

private class AnnounceWindowsToggle : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        Core.setFlag("announce_windows", b)
    }
}
