/*
 * Applies a chosen contact to the editor. The phone number goes into the param state and the
 * display name into the label state. The in-app contact list is then hidden.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.util.PickedContact

class ContactPickedAction(private val contact: PickedContact, private val param: MutableState<String>, private val label: MutableState<String>, private val showInAppContacts: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setParamState(param, contact.phoneNumber)
        setLabelState(label, contact.displayName)
        setShowInAppContactsState(showInAppContacts, false)
    }
}
