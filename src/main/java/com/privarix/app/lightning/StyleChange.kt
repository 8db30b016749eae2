/*
 * Style picker callback; the style is saved under the edition ed holds when it is called, so
 * changing ed first sends later styles elsewhere.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

internal class StyleChange(
    private val settings: LightningSettings,
    private val st: MutableState<String>,
    private val ed: MutableState<LtEdition>,
) : (String) -> Unit {
    /**
     * The style is stored per edition, keyed by whichever edition is currently selected.
     */
    override fun invoke(v: String) {
        st.value = v
        settings.setStyle(ed.value, v)
    }
}
