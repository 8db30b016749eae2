package com.bralavan.screenreader.ui

import android.net.Uri
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import org.json.JSONArray
import org.json.JSONObject

// Accepts either an object with a `labels` array or a bare array, appends its
// entries to the current labels and reports the count returned by the save.
internal class LabelsImportReader(private val more: More) : (Uri) -> Unit {
    override fun invoke(u: Uri) {
        val text = more.read(u) ?: return
        // An object without `labels` yields null and falls back to parsing the text as a bare
        // array.
        val imported = (try { JSONObject(text).optJSONArray("labels") } catch (e: Throwable) { null })
            ?: try { JSONArray(text) } catch (e: Throwable) { null }
        if (imported == null) {
            more.activity.toast(more.s(R.string.io_failed)); return
        }
        val arr = more.labelsJson()
        // Entries are appended without duplicate checks, so importing the same file twice doubles
        // the labels.
        for (i in 0 until imported.length()) imported.optJSONObject(i)?.let { arr.put(it) }
        // A null or non-numeric result from the save is reported as 0.
        val st = Core.call(10, data = JSONObject().put("labels", arr).toString())?.toIntOrNull() ?: 0
        more.ui.info(more.s(R.string.lb_import), more.s(R.string.lb_imported, st))
        more.activity.show()
    }
}
