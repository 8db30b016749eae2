/*
 * Reads phone rows from the Android contacts provider and turns them into PickedContact values.
 * listContactsWithPhones scans every phone row sorted by display name, skipping blank numbers and
 * repeated name–number pairs. resolvePickedUri reads the first row of a given URI, then retries
 * with the URI's last path segment as a contact id. Both read columns through str.
 */
package com.privarix.app.util

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract

object ContactsHelper {
    /**
     * Yields an empty string when the column is absent (index -1) or its value is null, so callers
     * test for blank rather than null.
     */
    private fun str(cursor: Cursor, column: String): String =
        cursor.getColumnIndex(column).takeIf { it >= 0 }?.let { cursor.getString(it) }.orEmpty()

    /** Deduplicated list of contacts with phones. */
    fun listContactsWithPhones(
        context: Context,
        limit: Int = 300,
    ): List<PickedContact> {
        // Keyed by "name|phone" and kept in insertion order, so results stay in the query's name
        // order while exact duplicate pairs are dropped.
        val list = linkedMapOf<String, PickedContact>()
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        // A null cursor leaves the list empty. The size check runs before each row, so at most
        // limit entries return.
        context.contentResolver.query(
            uri,
            projection,
            null,
            null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        )?.use { c ->
            while (c.moveToNext() && list.size < limit) {
                val name = str(c, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                // The number is trimmed before it enters the key, so " 5551234" and "5551234"
                // under one name collapse; the name is not trimmed.
                val phone = str(c, ContactsContract.CommonDataKinds.Phone.NUMBER).trim()
                if (phone.isBlank()) continue
                val key = "$name|$phone"
                // A blank name shows the phone instead, but the key keeps the blank name.
                if (key !in list) list[key] = PickedContact(name.ifBlank { phone }, phone)
            }
        }
        return list.values.toList()
    }

    /** Resolve a picked contact URI; falls back to looking up phones by the URI's last path segment as contact id. */
    fun resolvePickedUri(
        context: Context,
        uri: Uri,
    ): PickedContact? {
        val cr = context.contentResolver
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        // First try with the exact uri
        try {
            // Only IllegalArgumentException is caught here; any other exception from this query
            // propagates to the caller.
            cr.query(uri, projection, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val name = str(c, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val phone = str(c, ContactsContract.CommonDataKinds.Phone.NUMBER)
                    // A blank number on the first row falls through to the contact-id lookup
                    // instead of returning null.
                    if (phone.isNotBlank()) return PickedContact(name.ifBlank { phone }, phone.trim())
                }
            }
        } catch (e: IllegalArgumentException) {
            // The URI does not expose phone columns; use the contact-id lookup below.
        }
        // Fallback: read the contact_id from the URI and query phones by contact id
        val contactId = uri.lastPathSegment ?: return null
        // No sort order is given, so which of a contact's several numbers comes first is up to the
        // provider.
        cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
            arrayOf(contactId),
            null,
        )?.use { c ->
            if (c.moveToFirst()) {
                val name = str(c, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val phone = str(c, ContactsContract.CommonDataKinds.Phone.NUMBER)
                if (phone.isNotBlank()) return PickedContact(
                    name.ifBlank { phone },
                    phone.trim(),
                )
            }
        }
        // Reached when neither lookup yields a non-blank number on its first row.
        return null
    }
}
