/*
 * Model picker callback: records the chosen model id in screen state and saves it under whatever
 * provider the provider state holds at call time.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

internal class ModelChange(
    private val settings: LightningSettings,
    private val modelId: MutableState<String>,
    private val provider: MutableState<LtProviders.Provider>,
) : (String) -> Unit {
    /**
     * The model is stored per provider, keyed by the provider currently selected.
     */
    override fun invoke(v: String) {
        modelId.value = v
        settings.setModel(provider.value, v)
    }
}
