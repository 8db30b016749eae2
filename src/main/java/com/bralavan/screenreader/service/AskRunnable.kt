package com.bralavan.screenreader.service

import com.bralavan.screenreader.core.Core

/**
 * A node action the core asked for, run on the thread it is posted to: kind 0 clicks node [id]
 * ([arg] is the effect, Core.LONG_CLICK for a long click), kind 1 scrolls it in direction [arg].
 */
internal class AskRunnable(
    private val service: ReaderService,
    private val id: Long,
    private val arg: Int,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> service.click(id, arg == Core.LONG_CLICK)
            else -> service.scroll(id, arg)
        }
    }
}
