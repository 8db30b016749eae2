/*
 * Sets the sending message, then calls LtUsage.send on a new thread so the caller returns at once.
 */
package com.privarix.app.edition

import com.privarix.app.lightning.LtUsage

internal class SendUsageLogAction(
    private val sending: String,
    private val msgDelegate: androidx.compose.runtime.MutableState<String>,
    private val sentFmt: String,
    private val failTxt: String,
) : () -> Unit {

    override fun invoke() {
        msgDelegate.value = sending

        Thread {
            val n = LtUsage.send("manual")
            // A count of n >= 0 fills sentFmt, so 3 is formatted into it. A negative count shows
            // failTxt.
            msgDelegate.value =
                if (n >= 0) String.format(sentFmt, n) else failTxt
        }.start()
    }
}
