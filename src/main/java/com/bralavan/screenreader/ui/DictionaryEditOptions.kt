/*
 * Runs after the replacement text is entered and mutates the passed entry object in place before
 * saving. More.saveDict returns a comma-separated status string, and its second field is read as a
 * count of bad regexes.
 */
package com.bralavan.screenreader.ui

import android.app.AlertDialog
import com.bralavan.screenreader.R
import org.json.JSONArray
import org.json.JSONObject

// Shows the word/case/regex options for an entry, then writes the entry
// (from/to/word/case/regex), replaces it at its index or appends it, and saves.
internal class DictionaryEditOptions(
        private val more: More,
        private val entry: JSONObject,
        private val from: String,
        private val index: Int,
        private val arr: JSONArray,
) : (String) -> Unit {
    override fun invoke(to: String) {
        val labels = arrayOf<CharSequence>(
            more.s(R.string.pr_opt_word),
            more.s(R.string.pr_opt_case),
            more.s(R.string.pr_opt_regex),
        )
        // Whole-word matching defaults to checked when the entry has no "word" key; case and regex
        // default to unchecked.
        val checks = booleanArrayOf(entry.optBoolean("word", true), entry.optBoolean("case"), entry.optBoolean("regex"))
        AlertDialog.Builder(more.activity)
            .setTitle(more.s(R.string.pr_opts))
            .setMultiChoiceItems(labels, checks) { _, i, on -> checks[i] = on }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                entry.put("from", from).put("to", to)
                    .put("word", checks[0]).put("case", checks[1]).put("regex", checks[2])
                // A negative index marks a new entry, so it is appended instead of replacing an
                // existing position.
                if (index >= 0) arr.put(index, entry) else arr.put(entry)
                val st = more.saveDict(arr)
                // Reads the second comma-separated field of the status: for "12,1" this is 1. A
                // null, short or non-numeric status counts as 0.
                val rxBad = st?.split(',')?.getOrNull(1)?.toIntOrNull() ?: 0
                if (rxBad > 0)
                    more.ui.info(more.s(R.string.pr_opt_regex), more.s(
                        R.string.pr_bad_regex))
                more.activity.toast(more.s(R.string.pr_saved, more.entryLabel(entry)))
                more.activity.show()
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }
}
