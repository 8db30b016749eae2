/*
 * Suspends on ctl.testEleven and forwards its result string to onMsg.
 */
package com.privarix.app.lightning

class ElevenTestAction(private val onMsg: (String) -> Unit, private val ctl: LightningController) {
    suspend fun run() {
        onMsg(ctl.testEleven(""))
    }
}
