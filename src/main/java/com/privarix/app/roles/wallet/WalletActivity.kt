/*
 * Shows and edits a small list of wallet entries: cards with a title, code and note, and expenses
 * with an amount and note. WalletActivity builds its whole layout in code and collects input
 * through one shared dialog helper. It hands each new entry to WalletStore and then rebuilds the
 * list from disk, so the screen always shows what the file holds. WalletStore keeps every entry in
 * one JSON array file and rewrites the whole file on each add or delete. Its methods are
 * synchronized on the object, so one read-modify-write is not interleaved with another call to it.
 */
package com.privarix.app.roles.wallet

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.privarix.app.R
import com.privarix.app.util.SayOnce
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Wallet screen: loyalty and membership cards (a title, the card's code and a note) and plain
 * expense entries, kept in the app's files. There is no payment role behind it (the defaults
 * screen says so); a card's code is spoken or shown so it can be read out at a till.
 */
class WalletActivity : AppCompatActivity() {
    /**
     * Holds one row per stored entry; load() clears and refills it, and it is also the view passed
     * to SayOnce.say.
     */
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.fmd_wallet_title)
        // Everything sits in one vertical column inside a ScrollView, so a long list scrolls along
        // with the buttons above it.
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 48)
        }
        box.addView(TextView(this).apply {
            setText(R.string.fmd_wallet_title); textSize = 22f
        })
        box.addView(TextView(this).apply {
            setText(R.string.fmd_wallet_honest); setPadding(0, 8, 0, 16)
        })
        box.addView(Button(this).apply {
            setText(R.string.fmd_wallet_add)
            contentDescription = getString(R.string.fmd_wallet_add_cd)
            setOnClickListener { addCard() }
        })
        box.addView(Button(this).apply {
            setText(R.string.fmd_wallet_expense)
            contentDescription = getString(R.string.fmd_wallet_expense_cd)
            setOnClickListener { addExpense() }
        })
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(list)
        setContentView(ScrollView(this).apply { addView(box) })
        // Fills the list on first creation; later changes refill it through saved() and the delete
        // button.
        load()
    }

    /**
     * Builds one dialog input; the hint text is reused as its content description, so a screen
     * reader still names the field after text is typed.
     */
    private fun field(hint: Int, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        setHint(hint); contentDescription = getString(hint); inputType = type
    }

    private fun addCard() {
        val title = field(R.string.fmd_wallet_title_hint)
        val code = field(R.string.fmd_wallet_code_hint)
        val note = field(R.string.fmd_wallet_note_hint)
        ask(R.string.fmd_wallet_add, title, code, note) {
            // A blank title or code closes the dialog without saving; the note may be empty.
            if (title.text.isBlank() || code.text.isBlank()) return@ask
            // The id is the current time in milliseconds, which also orders entries newest first.
            // Because add() drops any entry with the same id, two saves in the same millisecond
            // keep only the second.
            WalletStore.add(this, WalletStore.Item(System.currentTimeMillis(), "card",
                title.text.toString().trim(), code.text.toString().trim(), note.text.toString().trim()))
            saved()
        }
    }

    private fun addExpense() {
        val amount = field(R.string.fmd_wallet_expense_hint,
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val note = field(R.string.fmd_wallet_note_hint)
        ask(R.string.fmd_wallet_expense, amount, note) {
            if (amount.text.isBlank()) return@ask
            // Expenses reuse the card layout: the note goes in the title slot and the amount in
            // the code slot, with an empty note, so the list shows "note – amount".
            WalletStore.add(this, WalletStore.Item(System.currentTimeMillis(), "expense",
                note.text.toString().trim(), amount.text.toString().trim(), ""))
            saved()
        }
    }

    /**
     * The fields are read inside ok, which runs only on the positive button; cancelling or
     * dismissing the dialog leaves the store untouched.
     */
    private fun ask(title: Int, vararg fields: EditText, ok: () -> Unit) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24, 8, 24, 8)
            fields.forEach { addView(it) }
        }
        AlertDialog.Builder(this).setTitle(title).setView(box)
            .setPositiveButton(android.R.string.ok) { _, _ -> ok() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun saved() {
        SayOnce.say(list, getString(R.string.fmd_wallet_saved))
        load()
    }

    /**
     * Rebuilds from WalletStore.all each time, so rows follow the store's newest-first order; an
     * empty or unreadable file shows the empty message instead.
     */
    private fun load() {
        list.removeAllViews()
        val items = WalletStore.all(this)
        if (items.isEmpty()) {
            list.addView(TextView(this).apply { setText(R.string.fmd_wallet_empty); setPadding(0, 16, 0, 16) })
            return
        }
        items.forEach { item ->
            list.addView(Button(this).apply {
                isAllCaps = false
                // Blank parts are skipped, so a card titled "Gym" with code "4411" and no note
                // reads "Gym – 4411".
                text = listOf(item.title, item.code, item.note).filter { it.isNotBlank() }.joinToString(" – ")
                contentDescription = getString(R.string.fmd_wallet_item_cd) + ": " + text
                setOnClickListener { show(item) }
            })
        }
    }

    /** A card's detail: its code in large type, to speak or delete. */
    private fun show(item: WalletStore.Item) {
        val code = TextView(this).apply {
            text = item.code; textSize = 30f; setPadding(24, 24, 24, 24)
            contentDescription = getString(R.string.fmd_wallet_payload_cd) + ": " + item.code
        }
        // An entry with a blank title, such as an expense with no note, is titled by its code
        // instead.
        AlertDialog.Builder(this).setTitle(item.title.ifBlank { item.code }).setView(code)
            .setPositiveButton(R.string.fmd_wallet_speak) { _, _ ->
                SayOnce.say(list, listOf(item.title, item.code, item.note).filter { it.isNotBlank() }.joinToString(". "))
            }
            .setNegativeButton(R.string.fmd_wallet_delete) { _, _ ->
                WalletStore.delete(this, item.id); load()
            }
            .show()
    }
}

/** The wallet's items in a JSON file under filesDir, newest first. */
object WalletStore {
    /**
     * kind is "card" or "expense" as written by the activity; id doubles as the sort key.
     */
    data class Item(val id: Long, val kind: String, val title: String, val code: String, val note: String)

    private fun file(c: Context) = File(c.filesDir, "wallet.json")

    @Synchronized
    fun all(c: Context): List<Item> = try {
        /**
         * A missing file reads as an empty array; any read or parse error falls to the catch and
         * yields an empty list.
         */
        val arr = JSONArray(file(c).takeIf { it.isFile }?.readText() ?: "[]")
        List(arr.length()) { arr.getJSONObject(it) }.map {
            Item(it.optLong("id"), it.optString("kind"), it.optString("title"), it.optString("code"), it.optString("note"))
        }.sortedByDescending { it.id }
    } catch (_: Exception) { emptyList() }

    /**
     * The new item goes first and any entry with the same id is dropped, so add also replaces; the
     * whole file is then rewritten.
     */
    @Synchronized
    fun add(c: Context, item: Item) = write(c, listOf(item) + all(c).filterNot { it.id == item.id })

    @Synchronized
    fun delete(c: Context, id: Long) = write(c, all(c).filterNot { it.id == id })

    private fun write(c: Context, items: List<Item>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(JSONObject().put("id", it.id).put("kind", it.kind).put("title", it.title)
                .put("code", it.code).put("note", it.note))
        }
        // writeText replaces the file's whole content on every add and delete.
        file(c).writeText(arr.toString())
    }
}
