package com.privarix.app.lightning

// Answer the pending confirmation with "yes".
internal class ConfirmYesAction(private val ctl: LightningController) : () -> Unit {
    /**
     * Passes true to the controller's pending confirmation.
     */
    override fun invoke() { ctl.answerConfirm(true) }
}
