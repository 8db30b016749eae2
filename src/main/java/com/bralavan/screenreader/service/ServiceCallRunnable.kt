/*
 * Runs one of three service calls chosen by kind, passing its single int argument. Kind 4 adds
 * 1000 before calling runHold, and any other kind does nothing.
 */
package com.bralavan.screenreader.service

/**
 * A service call with one int, posted by the service: kind 1 runs swipe-and-hold [arg] (an id
 * that already carries the hold offset of 1000), kind 4 runs swipe-and-hold [arg] given without
 * the offset, kind 6 vibrates for [arg] ms.
 */
internal class ServiceCallRunnable(
    private val arg: Int,
    private val service: ReaderService,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> service.runHold(arg)
            4 -> service.runHold(arg + 1000)
            6 -> service.vibrate(arg)
        }
    }
}
