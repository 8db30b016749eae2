/*
 * Closes the language list by setting showLanguage to false, without changing the language.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

class ShowLanguageOffAction(
    private val showLanguage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowLanguage(showLanguage, false)
    }
}
