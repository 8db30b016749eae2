/*
 * Turns a picked index into the matching name and hands it to Core under this key, posted 250 ms
 * later on the main handler.
 */
package com.bralavan.screenreader.service

import com.bralavan.screenreader.core.Core

internal class AskSelection(private val service: ReaderService, private val key: Long, private val names: List<String>) : (Int) -> Unit {
    override fun invoke(i: Int) {
            service.main.postDelayed({ dispatchSelection(key, names, i) }, 250)
        }

    fun dispatchSelection(key: Long, names: List<String>, sel: Int) {
        Core.call(16, key, 0, names[sel])
    }
}
