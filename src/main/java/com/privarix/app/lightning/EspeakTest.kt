/*
 * Runs the controller's testEspeak from a coroutine; nothing is reported back.
 */
package com.privarix.app.lightning

class EspeakTest(private val ctl: LightningController) {
    suspend fun run() {
        ctl.testEspeak()
    }
}
