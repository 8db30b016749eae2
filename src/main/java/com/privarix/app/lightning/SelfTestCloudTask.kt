/*
 * Runs the controller's cloud test with the localized self-test prompt.
 */
package com.privarix.app.lightning

import com.privarix.app.R

internal class SelfTestCloudTask(private val controller: LightningController) {
    suspend operator fun invoke() = controller.testCloud(controller.str(R.string.lt_selftest_prompt))
}
