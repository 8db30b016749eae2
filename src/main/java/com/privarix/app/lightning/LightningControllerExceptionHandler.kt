/*
 * Routes uncaught coroutine exceptions to the controller's activity, where guardRunnable builds
 * the work from the controller and the exception.
 */
package com.privarix.app.lightning

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Hands uncaught coroutine errors to the controller on the UI thread. */
internal class LightningControllerExceptionHandler(
    private val controller: LightningController,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Posting through runOnUiThread means the exception is handled on the UI thread, whichever
        // thread the coroutine failed on.
        controller.act.runOnUiThread(guardRunnable(controller, exception))
    }
}
