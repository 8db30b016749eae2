/*
 * Hides the in-app contact list by clearing showInAppContacts and leaves contactList as it was
 * loaded.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class ContactsHideAction(
    private val showInAppContacts: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showInAppContacts.value = false
    }
}
