/*
 * Loads contacts that have phone numbers through ContactsHelper into contactList, then sets
 * showInAppContacts. This order means the list is already filled before the flag makes it visible.
 */
package com.privarix.app.ui.rule

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.util.ContactsHelper
import com.privarix.app.util.PickedContact

internal class ContactsLoader(
    private val context: Context,
    private val contactList: MutableState<List<PickedContact>>,
    private val showInAppContacts: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        contactList.value = ContactsHelper.listContactsWithPhones(context)
        showInAppContacts.value = true
    }
}
