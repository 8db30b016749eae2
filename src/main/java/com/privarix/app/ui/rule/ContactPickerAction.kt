/*
 * Click action for picking a contact. If READ_CONTACTS is granted, it calls launchContactPicker
 * with the picker launcher and a ContactsLoader that fills contactList and shows the in-app list.
 * If the permission is missing, it requests it instead. After either branch, CALL_PHONE is
 * requested when it is missing.
 */
package com.privarix.app.ui.rule

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.privarix.app.util.PickedContact

internal class ContactPickerAction(
    private val context: Context,
    private val contactPicker: ActivityResultLauncher<Intent>,
    private val readContactsPermission: ActivityResultLauncher<String>,
    private val callPhonePermission: ActivityResultLauncher<String>,
    private val contactList: MutableState<List<PickedContact>>,
    private val showInAppContacts: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Permissions are checked again on every click, so a grant made since the last click takes
        // effect on the next one.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            launchContactPicker(
                context,
                contactPicker,
                ContactsLoader(
                    context = context,
                    contactList = contactList,
                    showInAppContacts = showInAppContacts,
                ),
            )
        } else {
            // When this branch runs, the picker is not opened in this call; only the permission
            // request is launched.
            readContactsPermission.launch(Manifest.permission.READ_CONTACTS)
        }
        // CALL_PHONE is asked for only once READ_CONTACTS is held, so two requests never overlap.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CALL_PHONE,
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            callPhonePermission.launch(Manifest.permission.CALL_PHONE)
        }
    }
}
