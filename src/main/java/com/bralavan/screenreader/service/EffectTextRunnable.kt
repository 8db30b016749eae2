package com.bralavan.screenreader.service

/** The core's ASK effect on the main thread (kind 1): question [first] about [value], with [text]. */
internal class EffectTextRunnable(
    private val service: ReaderService,
    private val first: Int,
    private val value: Long,
    private val text: String?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (kind == 1) service.ask(first, value, text ?: "")
    }
}
