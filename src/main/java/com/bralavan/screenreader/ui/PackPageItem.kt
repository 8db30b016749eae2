/*
 * Supplier that always returns the one audio item it was built with.
 */
package com.bralavan.screenreader.ui

class PackPageItem(
    private val item: AudioItem,
) : () -> AudioItem {

    override fun invoke(): AudioItem {
        return item
    }
}
