/*
 * Sort key that yields an indexed string's position and ignores its text.
 */
package com.privarix.app.lightning

object PreloadOrderKey : (IndexedValue<String>) -> Comparable<*> {
    override fun invoke(it: IndexedValue<String>): Comparable<*> = it.index
}
