package com.privarix.app.lightning

/** The No button: answers the pending confirmation negatively. */
internal class TalkTabAnswerNo(private val ctl: LightningController) : () -> Unit {
    /**
     * Passing false selects the negative branch of the controller's pending confirmation; the Yes
     * counterpart passes true.
     */
    override fun invoke() = ctl.answerConfirm(false)
}
