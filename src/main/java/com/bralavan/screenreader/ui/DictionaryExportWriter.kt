package com.bralavan.screenreader.ui

import android.net.Uri

// Writes the current dictionary array, pretty-printed, to the picked URI.
internal class DictionaryExportWriter(private val more: More) : (Uri) -> Unit {
    /**
     * The array is indented by two spaces per level, so the exported file can be read and edited
     * by hand.
     */
    override fun invoke(u: Uri) {
        val text = more.dict().toString(2)
        more.write(u, text)
    }
}
