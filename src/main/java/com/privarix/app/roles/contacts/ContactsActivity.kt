package com.privarix.app.roles.contacts

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import android.Manifest
import android.content.ContentProviderOperation
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.privarix.app.R
import com.privarix.app.roles.RoleSpeak
import com.privarix.app.roles.dialer.DialerActivity
import androidx.appcompat.app.AppCompatActivity

/**
 * Contacts screen: lists every phone-number row of the phone book, filtered by a search box,
 * lets the user add a contact and have a contact's number spoken by name.
 *
 * Tapping a row opens the dialer with its number, or, when the screen was started with
 * `Intent.ACTION_PICK` / `Intent.ACTION_GET_CONTENT`, hands the contact's URI back to the caller.
 * Long-pressing a row speaks its name and number.
 */
class ContactsActivity : AppCompatActivity() {
    // Holds the contact rows; rebuilt by [load].
    private lateinit var box: LinearLayout
    private lateinit var search: EditText

    /** Dialog asking for a name and a phone number; OK writes them as a new contact.
     *  An [EditText] has no spoken text of its own, so its `hint` also becomes its
     *  contentDescription; the number field uses the phone input type. */
    fun addUi() {
        val name = EditText(this)
        name.hint = getString(R.string.fmd_contacts_name_hint)
        name.contentDescription = name.hint
        val phone = EditText(this)
        phone.hint = getString(R.string.fmd_contacts_phone_hint)
        phone.contentDescription = phone.hint
        phone.inputType = InputType.TYPE_CLASS_PHONE

        // Wrap both fields in one LinearLayout — the dialog takes a single view.
        val fields = LinearLayout(this)
        fields.orientation = LinearLayout.VERTICAL
        fields.addView(name)
        fields.addView(phone)
        fields.setPadding(24, 8, 24, 8)

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.fmd_contacts_add)
        builder.setView(fields)
        builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
            if (insert(name.text.toString(), phone.text.toString())) {
                Toast.makeText(this, R.string.fmd_contacts_saved, Toast.LENGTH_SHORT).show()
                // Reloads with the current search text, so the new contact only shows if it
                // matches the filter.
                load() // Die Liste wird komplett neu geladen
            } else {
                Toast.makeText(this, R.string.fmd_contacts_save_fail, Toast.LENGTH_LONG).show()
            }
        })
        builder.show()
    }

    /** Asks for reading and writing contacts in a single request. Without READ_CONTACTS,
     *  [load] shows a hint instead of the list. */
    private fun ensurePerms() {
        val ask = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ask.add(Manifest.permission.READ_CONTACTS)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ask.add(Manifest.permission.WRITE_CONTACTS)
        }
        if (ask.isNotEmpty()) {
            // Request code 9 identifies this request in any permission result callback.
            ActivityCompat.requestPermissions(this, ask.toTypedArray(), 9)
        }
    }

    /** Rebuilds the list once the user has answered the request from [ensurePerms]. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 9) {
            load()
        }
    }

    /** Writes a new contact as one [ContentProviderOperation] batch, since an Android contact is
     *  several joined rows: an [android.provider.ContactsContract.RawContacts] insert, then a
     *  name row and a mobile phone row, linked by a back-reference to the first insert. */
    private fun insert(name: String, number: String): Boolean {
        // Blank fields make the save report failure rather than writing an empty contact.
        if (name.isBlank() || number.isBlank()) {
            return false
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        return try {
            val ops = ArrayList<ContentProviderOperation>()
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build()
            )
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .build()
            )
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                    )
                    .build()
            )
            // The batch is applied as one call; any exception, including a failed operation, makes
            // the method return false.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** True when another app started this screen to pick a contact. */
    private val isPick: Boolean
        get() = intent?.action == Intent.ACTION_PICK || intent?.action == Intent.ACTION_GET_CONTENT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the layout is built; load() below still sees the permission state of this
        // moment, since the grant result is not awaited here.
        ensurePerms()

        when (intent?.action) {
            Intent.ACTION_PICK, Intent.ACTION_VIEW, Intent.ACTION_GET_CONTENT, Intent.ACTION_INSERT -> {
                // Every handled action shows the same screen; picking is decided when a row is tapped.
            }
        }

        val edge = 24
        // Erstellt einen neuen LinearLayout, um Views vertikal hintereinander anzuordnen
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(edge, edge, edge, edge)
        root.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        val title = TextView(this)
        title.text = getString(R.string.fmd_contacts_title)
        title.contentDescription = title.text
        title.textSize = 22f
        root.addView(title)

        search = EditText(this)
        search.hint = getString(R.string.fmd_contacts_search_hint)
        search.contentDescription = search.hint
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { /* unused */ }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { /* unused */ }

            // Every keystroke or dictation update re-filters the list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Called on every change, so each character typed runs a full contacts query and
                // rebuilds up to 100 buttons.
                load()
            }
        })
        root.addView(search)

        val add = Button(this)
        add.text = getString(R.string.fmd_contacts_add)
        add.contentDescription = getString(R.string.fmd_contacts_add_cd)
        add.setOnClickListener(ContactsClickListener(this, 0))
        root.addView(add)

        val lookup = Button(this)
        lookup.text = getString(R.string.fmd_contacts_lookup)
        lookup.contentDescription = getString(R.string.fmd_contacts_lookup_cd)
        lookup.setOnClickListener(ContactsClickListener(this, 1))
        root.addView(lookup)

        // The filtered list itself, in a ScrollView of its own.
        val scroll = ScrollView(this)
        box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        scroll.addView(box)

        // LinearLayout.LayoutParams statt setLayoutParams geben den ScrollView ein "weight" von 1.0f
        val weight = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
        )
        root.addView(scroll, weight)

        setContentView(root)

        load()
    }

    /** Rebuilds the list: every phone-number row of the phone book, optionally filtered by the
     *  search box's current text, sorted by name. A contact with two numbers lists twice. */
    private fun load() {
        // Clear first so every call, including the permission and error paths, starts from an
        // empty list rather than appending to the old one.
        box.removeAllViews()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED) {
            val l = TextView(this)
            l.text = getString(R.string.fmd_contacts_need_perm)
            l.contentDescription = l.text
            box.addView(l)
            return
        }
        // Whitespace-only input counts as empty, so the query runs with no selection and lists
        // every phone row.
        val q = search.text?.toString()?.trim() ?: ""
        try {
            // Filtert zuerst DB-seitig nach Namen
            val cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                ),
                if (q.isEmpty()) null else
                    "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?",
                if (q.isEmpty()) null else arrayOf("%$q%"),
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
            )
            cursor?.use { cur ->
                var count = 0
                // Cap the list so a huge address book can't build an unbounded View tree.
                while (cur.moveToNext() && count++ < 100) {
                    // A row without a display name is skipped without counting against the cap
                    // only in the sense that count was already raised by the loop condition, so
                    // nameless rows still use up slots.
                    val name = cur.getString(0) ?: continue
                    val number = cur.getString(1) ?: ""
                    // Read now: the cursor is closed once the list is built.
                    val contactId = cur.getLong(2)

                    val b = Button(this)
                    b.text = "$name — $number"

                    b.contentDescription =
                        getString(R.string.fmd_contacts_item_cd, name, number)

                    // The click handler captures contactId and number as values, so it stays valid
                    // after the cursor is closed.
                    b.setOnClickListener { pickContact(contactId, number) }
                    b.setOnLongClickListener {
                        RoleSpeak.speak(this@ContactsActivity,
                            getString(R.string.fmd_contacts_number_say, name, number))
                        true
                    }
                    box.addView(b)
                }
            }
        } catch (e: Exception) {
            // Any query failure replaces the list with the exception message; a null message
            // leaves an empty TextView.
            val err = TextView(this)
            err.text = e.message
            err.contentDescription = err.text
            box.addView(err)
        }
    }

    /** A tapped row: for a PICK / GET_CONTENT caller, returns the contact's URI built from
     *  [contactId] and ContactsContract.Contacts.CONTENT_URI; otherwise opens the dialer
     *  with [number]. */
    private fun pickContact(contactId: Long, number: String) {
        if (isPick) {
            val result = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_URI, contactId.toString())
            setResult(RESULT_OK, Intent().setData(result))
            finish()
            return
        }
        // Uri.fromParts encodes the number, so characters such as # or spaces in it survive into
        // the tel: URI.
        startActivity(Intent(this, DialerActivity::class.java).setData(Uri.fromParts("tel", number, null)))
    }

    /** Dialog asking for a name; OK speaks that contact's number, or that no contact was found. */
    fun lookupUi() {
        val e = EditText(this)
        e.hint = getString(R.string.fmd_contacts_name_hint)
        e.contentDescription = e.hint

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.fmd_contacts_lookup)
        builder.setView(e)
        builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
            val label = e.text.toString()
            // The plain LIKE lookup is used here, not bestNumber, so an approximate name is
            // reported as not found.
            val number = ContactsLookup.numberForName(this, label)
            val say = if (number != null) getString(R.string.fmd_contacts_number_say, label, number) else getString(R.string.fmd_contacts_not_found, label)
            RoleSpeak.speak(this, say)
        })
        builder.show()
    }
}
