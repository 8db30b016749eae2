/*
 * Handles a tap on one entry of the language list by closing the list and then switching the
 * language if the choice differs from the current one.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.privarix.app.util.L10n

class LanguageOptionAction(
    private val opt: L10n.Option,
    private val langTag: String,
    private val vm: SettingsViewModel,
    private val showLanguage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowLanguage(showLanguage, false)
        // If the tapped tag matches langTag, the view model is not called, so nothing is applied
        // again.
        if (opt.tag != langTag) vm.setLanguage(opt.tag)
    }
}
