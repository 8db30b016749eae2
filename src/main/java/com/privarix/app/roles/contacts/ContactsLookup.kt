package com.privarix.app.roles.contacts

import androidx.core.content.ContextCompat
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import com.privarix.app.lightning.LtLocal

/**
 * Names ↔ phone numbers from the phone book. Requires READ_CONTACTS; without it every lookup
 * returns null. [bestNumber] is the single "give me the best number for this name" entry point.
 */
object ContactsLookup {
    /** Best-matching phone number for [name]: first the LIKE query of [numberForName], then —
     *  when that misses — a LtLocal fuzzy match over every Phone.CONTENT_URI row, so a misheard
     *  or approximate name still reaches the user's actual contact. */
    fun bestNumber(c: Context, name: String): String? {
        // An exact or substring hit wins outright; the full scan only runs when it misses.
        numberForName(c, name)?.let { return it }
        // Needs READ_CONTACTS for the fuzzy scan.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        // Every phone row is read into memory for the fuzzy match, so cost grows with the address
        // book size.
        val rows = ArrayList<Pair<String, String>>()
        try {
            c.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                null, null, null
            )?.use { cur ->
                while (cur.moveToNext()) {
                    val display = cur.getString(0) ?: continue
                    // Rows missing a name or a number are dropped, since neither can be matched or
                    // returned.
                    val number = cur.getString(1) ?: continue
                    rows.add(Pair(display, number))
                }
            }
        } catch (e: Exception) {
            return null
        }
        // Rows are matched on their display name; the best row's number is returned.
        return LtLocal.best(name, rows, 70) { it.first }?.first?.second
    }

    /** Display name of the contact with phone number [number], or null when none is found. */
    fun nameFor(c: Context, number: String): String? {
        if (number.isBlank()) return null
        // Needs READ_CONTACTS.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) return null
        try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            val cur = c.contentResolver.query(
                uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null
                ) ?: return null
            // When several contacts share the number, only the first row returned is used.
            return cur.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) {
            return null
        }
    }

    /* First phone number of a contact whose name contains [name] (LIKE '%needle%', so it
     * matches anywhere in the name, not just a prefix), or null. */
    fun numberForName(c: Context, name: String): String? {
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) return null
        val needle = name.trim()
        // An empty needle would make the pattern %% and match every contact, so it returns null
        // instead.
        if (needle.isEmpty()) return null
        try {
            val result = c.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                ),
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
                arrayOf("%$needle%"), null
            ) ?: return null
            // The query has no sort order, so with several matches which number comes first is up
            // to the provider.
            return result.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) {
            return null
        }
    }
}
