/*
 * Returns the controller's chain for OpenAI, fetched anew on every call.
 */
package com.privarix.app.lightning

internal class OpenAiBrainChain(private val controller: LightningController) : () -> List<String> {
    override fun invoke(): List<String> = controller.chain(LtProviders.Provider.OPENAI)
}
