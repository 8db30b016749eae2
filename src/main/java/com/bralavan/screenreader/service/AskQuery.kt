/*
 * Forwards a typed query to Core under this instance's key, posted 250 ms later on the service's
 * main handler.
 */
package com.bralavan.screenreader.service

import com.bralavan.screenreader.core.Core

internal class AskQuery(private val service: ReaderService, private val key: Long) : (String) -> Unit {
    override fun invoke(q: String) {
        service.main.postDelayed({ dispatchQuery(key, q) }, 250)
    }

    fun dispatchQuery(key: Long, q: String) {
        Core.call(17, key, 1, q)
    }
}
