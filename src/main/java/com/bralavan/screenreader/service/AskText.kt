/*
 * Forwards entered text to Core under this key right away, with no delay.
 */
package com.bralavan.screenreader.service

import com.bralavan.screenreader.core.Core

internal class AskText(private val key: Long) : (String) -> Unit {
    override fun invoke(t: String) {
            Core.call(8, key, 0, t)
        }
}
