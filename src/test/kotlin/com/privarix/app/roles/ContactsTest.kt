/*
 * Runs the contacts screen and the picked-contact helper against PhoneBook, a ContentProvider that
 * Robolectric registers under the contacts authority at the start of each test, so every read and
 * write through the app's ContentResolver reaches a small SQLite database. Contacts enter either
 * through the screen's add dialog or through addContact, which writes a raw contact with its name
 * and phone rows the way the provider stores them. PhoneBook answers every query from one view
 * that pairs each phone row with the name row of the same raw contact. It refuses a phone number
 * asked of the contacts table, so passing code must read numbers from the phone rows.
 */
package com.privarix.app.roles

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.privarix.app.R
import com.privarix.app.SCREEN
import com.privarix.app.Screen
import com.privarix.app.roles.contacts.ContactsActivity
import com.privarix.app.util.ContactsHelper
import com.privarix.app.util.PickedContact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class ContactsTest {
    /**
     * The application Robolectric sets up for each test; permissions are granted on its shadow.
     */
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun anAddedContactIsFoundBySearch() {
        // The provider and the permissions are in place before the activity is built, so whatever
        // the screen reads during setup() already finds them.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val a = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        clickLabelled(a.window.decorView, ctx.getString(R.string.fmd_contacts_add_cd))
        // The add tap opens a dialog, and ShadowDialog hands back the most recent one.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // In tree order, the dialog's first two EditTexts are taken as the name field and the
        // number field.
        val (name, number) = views<EditText>(dialog.window!!.decorView)
        name.setText("Ada Lovelace")
        number.setText("5550101")
        // The positive button saves the contact; the search below can only find it if it was
        // written to PhoneBook.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The first EditText in the activity's tree is taken as the search field.
        val search = views<EditText>(a.window.decorView).first()
        // Lower-case "love" must match "Lovelace", so the filter is expected to ignore case; "bob"
        // matches neither the name nor the number and must hide the row.
        search.setText("love")
        // Rows are recognised by their content description, built from the name and the number.
        val row = ctx.getString(R.string.fmd_contacts_item_cd, "Ada Lovelace", "5550101")
        assertTrue(Screen(a).settle().text().contains(row))
        search.setText("bob")
        assertFalse(Screen(a).settle().text().contains(row))
    }

    /** A contact in the phone book, written as the provider keeps it; returns its id. */
    private fun addContact(name: String, number: String): Long {
        // Inserting an empty raw_contacts row yields the raw id; PhoneBook's view reports that
        // same id as contact_id, so the returned value also works as a Contacts id.
        val raw = ContentUris.parseId(ctx.contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues())!!)
        // One data row per mimetype, each keyed to the raw contact: the name row and the phone row
        // that the phones view joins.
        for ((mime, v) in listOf(StructuredName.CONTENT_ITEM_TYPE to name, Phone.CONTENT_ITEM_TYPE to number))
            ctx.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply { put("raw_contact_id", raw); put("mimetype", mime); put("data1", v) })
        return raw
    }

    @Test
    fun onFirstLaunchGrantingContactsAccessShowsTheListInPlaceOfTheHint() {
        // No permission is granted here, so the screen starts by showing the permission hint.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        addContact("Ada Lovelace", "5550101")
        val a = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        val hint = ctx.getString(R.string.fmd_contacts_need_perm)
        assertTrue(Screen(a).settle().text().contains(hint))
        // The user allows the screen's own request.
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // The activity's own request is read back from its shadow, so the reply carries the same
        // request code and permission list.
        val asked = shadowOf(a).lastRequestedPermission
        // The IntArray is filled with 0, which is PackageManager.PERMISSION_GRANTED, so every
        // asked permission reads as granted.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        // After the grant, the hint must be gone and Ada's row, written before launch, must appear
        // without restarting the activity.
        val text = Screen(a).settle().text()
        assertFalse(text.contains(hint))
        assertTrue(text.contains(ctx.getString(R.string.fmd_contacts_item_cd, "Ada Lovelace", "5550101")))
    }

    @Test
    fun aContactPickedAsAWholeContactResolvesToItsNameAndPhone() {
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        val id = addContact("Ada Lovelace", "5550101")
        // The picked URI is a Contacts URI with the raw id appended; PhoneBook throws if a
        // Contacts query asks for Phone.NUMBER, so the helper passes only when it gets the number
        // from the phone rows.
        val picked = ContactsHelper.resolvePickedUri(ctx, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id))
        assertEquals(PickedContact("Ada Lovelace", "5550101"), picked)
    }
}

/** The phone book as the contacts provider keeps it: raw contacts, and name and phone rows joined on them. */
class PhoneBook : ContentProvider() {
    /**
     * An in-memory database, from a null path, so each provider instance starts empty.
     */
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)")
        // The view joins each phone row to the name row of the same raw contact. A raw contact
        // with no name row gives no line, and one with two name rows gives each number twice. Its
        // three columns are the only ones a query may project.
        db.execSQL("CREATE VIEW phones AS SELECT p.data1 AS data1, n.data1 AS display_name, p.raw_contact_id AS contact_id " +
            "FROM data p JOIN data n ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}' " +
            "WHERE p.mimetype = '${Phone.CONTENT_ITEM_TYPE}'")
        return true
    }

    /**
     * Rows go to raw_contacts only for the RawContacts URI; every other URI, Data included, writes
     * to data. The new row id is appended to the URI that was used.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri,
        db.insert(if (uri == ContactsContract.RawContacts.CONTENT_URI) "raw_contacts" else "data", null, values))

    /**
     * Apart from the check below, the URI is ignored: every query reads the phones view with the
     * caller's selection, arguments and sort order, and a null projection returns all three
     * columns.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // The contacts table has no phone columns: the provider rejects a phone number asked of it.
        if (uri.pathSegments.firstOrNull() == "contacts" && projection?.contains(Phone.NUMBER) == true)
            throw IllegalArgumentException("Invalid column ${Phone.NUMBER}")
        return db.query("phones", projection, selection, args, null, null, sort)
    }

    /**
     * MIME types, deletes and updates are not supported: these return null or report zero rows
     * changed.
     */
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
