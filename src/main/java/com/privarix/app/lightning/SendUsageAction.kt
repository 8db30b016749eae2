/*
 * Button handler that sends usage data at once, showing a placeholder in the status line and then
 * a sent count or a failure message.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

// Settings tab: "send usage now" action — a fire-and-forget worker thread that
// sends the usage log and reports "sent N" or the failure text back into the
// snapshot-state status line.
internal class SendUsageAction(
    private val usageMsg: MutableState<String>,
    private val sentFmt: String,
    private val failTxt: String,
) : () -> Unit {
    /**
     * A placeholder shows at once; a negative count from LtUsage.send means failure and shows
     * failTxt.
     */
    override fun invoke() {
        usageMsg.value = "…"
        Thread {
            // "manual" is passed to LtUsage.send; a returned count of zero still counts as
            // success.
            val n = LtUsage.send("manual")
            // sentFmt needs one format slot for the count: for example, "sent %d" with n = 3 gives
            // "sent 3".
            usageMsg.value = if (n >= 0) sentFmt.format(n) else failTxt
        }.start()
    }
}
