/*
 * Returns the stored OpenAI base, read anew on each invocation.
 */
package com.privarix.app.lightning

internal class OpenAiBrainBase(private val controller: LightningController) : () -> String {
    override fun invoke(): String = controller.s.base(LtProviders.Provider.OPENAI)
}
