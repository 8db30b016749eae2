/*
 * Forwards a call to the controller's confirmation step and returns its answer.
 */
package com.privarix.app.lightning

internal class OpenAiBrainConfirm(private val controller: LightningController) {
    suspend operator fun invoke(call: LtCall): Boolean = controller.askConfirm(call)
}
