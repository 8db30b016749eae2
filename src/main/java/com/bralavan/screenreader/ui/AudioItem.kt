package com.bralavan.screenreader.ui

import android.net.Uri
import android.text.format.DateUtils

/** One importable audio file: where it is, its name and, when known, its length. */
data class AudioItem(val uri: Uri, val name: String, val durationMs: Long = 0) {
    /** The name, with the length when the source reported one. */
    val label: String
        get() = if (durationMs > 0) name + " " + DateUtils.formatElapsedTime(durationMs / 1000) else name
}
