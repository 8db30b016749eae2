/*
 * Returns the controller's system prompt, asked for anew on each call.
 */
package com.privarix.app.lightning

internal class OpenAiBrainPrompt(private val controller: LightningController) : () -> String {
    override fun invoke(): String = controller.systemPrompt()
}
