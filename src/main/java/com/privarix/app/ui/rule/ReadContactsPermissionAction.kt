/*
 * Loads contacts that have phone numbers through ContactsHelper into the contactList state. It
 * then sets showInAppContacts to true so the in-app contact list is displayed.
 */
package com.privarix.app.ui.rule

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.util.ContactsHelper
import com.privarix.app.util.PickedContact

class ReadContactsPermissionAction(private val context: Context, private val contactList: MutableState<List<PickedContact>>, private val showInAppContacts: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setContactListState(contactList, ContactsHelper.listContactsWithPhones(context))
        setShowInAppContactsState(showInAppContacts, true)
    }
}
