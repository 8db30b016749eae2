/*
 * Returns the stored OpenAI key, which may be null, on each call.
 */
package com.privarix.app.lightning

internal class OpenAiBrainKey(private val controller: LightningController) : () -> String? {
    override fun invoke(): String? = controller.s.key(LtProviders.Provider.OPENAI)
}
