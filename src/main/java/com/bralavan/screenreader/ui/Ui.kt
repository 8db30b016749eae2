/*
 * Builds settings screens out of plain Views, with every size given in dp. page gives a scroll
 * view that holds a vertical form, and row, note, section and switch make the views that go into
 * that form. choose, input, inputs, info and confirm each show an AlertDialog at once and pass the
 * user's answer to a callback, while Cancel calls nothing. The companion holds static handlers
 * that pass a tap, a picked index or confirmed text on to such callbacks.
 */
package com.bralavan.screenreader.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * Builds the settings pages out of plain Views: a page is a scrolling vertical form, and rows,
 * notes, section headings and switches are added to it; choices, inputs and confirmations are
 * dialogs.
 */
class Ui(private val activity: Activity) {

    /**
     * Converts density-independent pixels to pixels for this activity's screen and drops the
     * fraction: at a density of 2.625, dp(8) is 21 and dp(16) is 42.
     */
    fun dp(v: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(),
        activity.resources.displayMetrics).toInt()

    /** A new page: the scroll view to show and the form inside it that rows are added to. */
    fun page(): Pair<ScrollView, LinearLayout> {
        val scroll = ScrollView(activity)
        val form = LinearLayout(activity)
        form.orientation = LinearLayout.VERTICAL
        form.setPadding(dp(8), dp(8), dp(8), dp(8))
        // The form is the ScrollView's single child, so callers add their rows to the form and
        // never to the scroll view.
        scroll.addView(form)
        return Pair(scroll, form)
    }

    /** A tappable row: a title and, when given, a description under it. */
    fun row(title: String, desc: String? = null, click: () -> Unit): View {
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        // The 56 dp minimum keeps a row tall enough to tap even when it has only a one-line title.
        box.minimumHeight = dp(56)
        box.setPadding(dp(16), dp(8), dp(16), dp(8))
        box.addView(text(title, 18f))
        // A null or empty description adds no second line.
        if (!desc.isNullOrEmpty()) box.addView(text(desc, 14f))
        // The row is both clickable and focusable, so touch and focus navigation can each reach
        // and activate it.
        box.isClickable = true
        box.isFocusable = true
        box.setOnClickListener(ActionClickListener(click))
        return box
    }

    fun note(text: String): View = text(text, 14f).apply { setPadding(dp(16), dp(8), dp(16), dp(8)) }

    fun section(text: String): View = text(text, 16f).apply {
        setTypeface(typeface, Typeface.BOLD)
        setPadding(dp(16), dp(16), dp(16), dp(4))
        // Marking this as an accessibility heading lets screen readers announce it and move from
        // section to section.
        isAccessibilityHeading = true
    }

    fun switch(label: String, checked: Boolean, changed: (Boolean) -> Unit): View {
        val s = Switch(activity)
        s.text = label
        s.textSize = 18f
        s.minimumHeight = dp(56)
        s.setPadding(dp(16), dp(8), dp(16), dp(8))
        s.isChecked = checked
        // The listener is attached after isChecked is set, so the starting value does not fire
        // changed; only later toggles do.
        s.setOnCheckedChangeListener { _, on -> changed(on) }
        return s
    }

    /** A list to pick one item from; sel, when not -1, marks the current one. */
    fun choose(title: String, items: List<String>, sel: Int = -1, done: (Int) -> Unit) {
        val b = AlertDialog.Builder(activity).setTitle(title)
        // When a current index is given, the list shows radio buttons with that item checked;
        // otherwise it is a plain tappable list.
        if (sel >= 0) b.setSingleChoiceItems(items.toTypedArray(), sel, ActionDialogListener(done, 1))
        else b.setItems(items.toTypedArray(), ActionDialogListener(done, 0))
        b.setNegativeButton(android.R.string.cancel, null).show()
    }

    /** A one-line text entry; number asks for digits, secret turns off the keyboard's suggestions. */
    fun input(title: String, value: String, hint: String? = null, number: Boolean = false, secret: Boolean = false,
              done: (String) -> Unit) {
        val e = field(value, hint, number, secret)
        AlertDialog.Builder(activity).setTitle(title).setView(e)
            .setPositiveButton(android.R.string.ok, DialogClickListener(0, e, done))
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Several text entries in one dialog; done gets their texts in order. */
    fun inputs(title: String, hints: List<String>, values: List<String>, number: Boolean = false, done: (List<String>) -> Unit) {
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        val fields = ArrayList<EditText>()
        // One field is made per hint, and a missing value gives an empty field, while extra values
        // are ignored. For example, three hints with values ["a"] give fields "a", "" and "".
        for (i in hints.indices) fields.add(field(values.getOrElse(i) { "" }, hints[i], number, false).also { box.addView(it) })
        AlertDialog.Builder(activity).setTitle(title).setView(box)
            .setPositiveButton(android.R.string.ok, DialogClickListener(1, fields, done))
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    fun info(title: String, text: String) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show()
    }

    fun confirm(title: String, message: String, ok: String, done: () -> Unit) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(ok, ActionDialogListener(done, 2))
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun text(s: String, size: Float) = TextView(activity).apply { text = s; textSize = size }

    private fun field(value: String, hint: String?, number: Boolean, secret: Boolean) = EditText(activity).apply {
        setText(value)
        this.hint = hint
        // number wins when both flags are set, and TYPE_CLASS_NUMBER takes only digits, with no
        // sign or decimal point.
        inputType = when {
            number -> InputType.TYPE_CLASS_NUMBER
            secret -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            else -> InputType.TYPE_CLASS_TEXT
        }
    }

    companion object {
        @JvmStatic
        fun onRowClick(v: View, action: () -> Unit) { action() }

        @JvmStatic
        fun onChooseItem(done: (Int) -> Unit, dialog: DialogInterface, which: Int) { done(which) }

        /** A single-choice list stays open on a tap unless it is dismissed here. */
        @JvmStatic
        fun onChooseItemAndDismiss(done: (Int) -> Unit, dialog: DialogInterface, which: Int) {
            // The dialog is dismissed before the callback runs, so it is gone even if done opens
            // another dialog.
            dialog.dismiss()
            done(which)
        }

        @JvmStatic
        fun onConfirmOk(done: () -> Unit, dialog: DialogInterface, which: Int) { done() }

        @JvmStatic
        fun onInputConfirm(done: (String) -> Unit, e: EditText, dialog: DialogInterface, which: Int) { done(e.text.toString()) }

        @JvmStatic
        fun onInputsConfirm(done: (List<String>) -> Unit, fields: ArrayList<EditText>, dialog: DialogInterface, which: Int) {
            // The texts are read when OK is pressed, in the order the fields were added, which is
            // the order of the hints.
            done(fields.map { it.text.toString() })
        }
    }
}
