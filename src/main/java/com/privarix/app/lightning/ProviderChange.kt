/*
 * Provider picker callback: Provider.of turns the string into a Provider before anything is
 * stored, so settings never receive the raw text.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

internal class ProviderChange(
    private val settings: LightningSettings,
    private val provider: MutableState<LtProviders.Provider>,
) : (String) -> Unit {
    /**
     * Settings get the parsed provider held in state, keeping both in agreement.
     */
    override fun invoke(v: String) {
        provider.value = LtProviders.Provider.of(v)
        settings.setProvider(provider.value)
    }
}
