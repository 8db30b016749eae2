package com.privarix.app.lightning

/** A titled source and its URI. */
data class LtSource(val title: String, val uri: String)
