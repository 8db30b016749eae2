package com.bralavan.screenreader.ui

import android.net.Uri
import org.json.JSONObject

// Writes the labels, pretty-printed and wrapped with a version field, to the picked URI.
internal class LabelsExportWriter(private val more: More) : (Uri) -> Unit {
    override fun invoke(u: Uri) {
        // Version field 1 wraps the array, the form the importer accepts alongside a bare array.
        val s = JSONObject().put("v", 1).put("labels", more.labelsJson()).toString(2)
        more.write(u, s)
    }
}
