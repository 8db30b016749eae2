package com.privarix.app.lightning

internal class OpenAiBrainExec(private val controller: LightningController) {
    /**
     * Runs a tool call through the controller's tools and returns its raw result.
     */
    suspend operator fun invoke(call: LtCall): Any? = controller.tools.exec(call)
}
