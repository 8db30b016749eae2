package com.bralavan.screenreader.ui

import android.net.Uri
import com.bralavan.screenreader.R
import org.json.JSONArray
import org.json.JSONObject

// Parses the picked file as a JSON array and merges it into the dictionary:
// current entries whose `from` appears in the import are replaced by the
// imported ones. The two counts returned by the save are reported.
internal class DictionaryImportReader(private val more: More) : (Uri) -> Unit {
    override fun invoke(u: Uri) {
        val text = more.read(u) ?: return
        val arr = try { JSONArray(text) } catch (e: Throwable) {
            more.activity.toast(more.s(R.string.io_failed))
            return
        }
        val cur = more.dict()
        // Entries without a `from` add null to the set, and current entries are compared by
        // optString, so any import item lacking `from` never matches.
        val keepIds = arr.let { a -> List(a.length()) { i -> a.optJSONObject(i)?.optString("from") } }.toSet()
        val merged = JSONArray()
        for (i in 0 until cur.length())
            if (!keepIds.contains(cur.getJSONObject(i).optString("from"))) merged.put(cur.getJSONObject(i))
        // Imported elements that are not objects are dropped silently, and replacements land after
        // the kept entries.
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { merged.put(it) }
        // The save result is read as "a,b"; a null result or an unparsable part counts as 0.
        val st = more.saveDict(merged)?.split(',') ?: listOf("0", "0")
        more.ui.info(more.s(R.string.pr_import), more.s(R.string.pr_imported,
            st[0].toIntOrNull() ?: 0, st.getOrNull(1)?.toIntOrNull() ?: 0))
        more.activity.show()
    }
}
