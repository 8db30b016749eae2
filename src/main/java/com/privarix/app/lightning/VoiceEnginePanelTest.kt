/*
 * Passes the text from LightningController.testEngine for id straight to onMsg.
 */
package com.privarix.app.lightning

internal suspend fun voiceEnginePanelTest(
    onMsg: (String) -> Unit,
    ctl: LightningController,
    id: String,
) {
  onMsg(ctl.testEngine(id))
}
