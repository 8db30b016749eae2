/*
 * Runs a call through the controller's tools and passes back their result, which may be null.
 */
package com.privarix.app.lightning

import com.google.gson.JsonObject

internal class OpenAiBrainExec(private val controller: LightningController) {
    suspend operator fun invoke(call: LtCall): JsonObject? = controller.tools.exec(call)
}
