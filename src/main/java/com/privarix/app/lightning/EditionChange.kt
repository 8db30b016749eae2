/*
 * Handles the edition picker: the raw id is parsed once, and that one LtEdition value feeds the
 * state, the settings and the status message.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

// Picking a new edition: write back to state + settings, and show the edition's
// name in the status line.
internal class EditionChange(
    private val settings: LightningSettings,
    private val ctl: LightningController,
    private val edition: MutableState<LtEdition>,
    private val msg: MutableState<String>,
) : (String) -> Unit {
    /**
     * Settings and the status line both read edition.value, so they get the parsed edition rather
     * than the raw string.
     */
    override fun invoke(v: String) {
        // Whatever LtEdition.of returns for an unknown id is what gets stored.
        edition.value = LtEdition.of(v)
        settings.edition = edition.value
        // SettingsTab shows msg above its pickers whenever it is not blank.
        msg.value = ctl.editionName(edition.value)
    }
}
