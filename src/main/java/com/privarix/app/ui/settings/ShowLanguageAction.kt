package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

/**
 * Sets the language flag to true; nothing here sets it back to false.
 */
class ShowLanguageAction(
    private val showLanguage: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showLanguage.value = true
    }
}
