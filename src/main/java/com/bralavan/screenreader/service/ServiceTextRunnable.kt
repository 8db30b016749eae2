/*
 * Forwards its fields to ReaderService.edit. text is parsed as the range end, and null or
 * non-numeric text gives an empty range that ends at start.
 */
package com.bralavan.screenreader.service

/**
 * The core's EDIT effect on the walker thread: operation [op] on node [id] from [start]; the end
 * of the range comes as text and defaults to [start] (an empty range).
 */
internal class ServiceTextRunnable(
    private val service: ReaderService,
    private val id: Long,
    private val op: Int,
    private val start: Int,
    private val text: String?,
) : Runnable {
    override fun run() {
        service.edit(id, op, start, text?.toIntOrNull() ?: start)
    }
}
