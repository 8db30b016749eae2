package com.privarix.app.lightning

/** An answer plus the sources it was built from. */
data class LtAnswer(
    val text: String,
    val sources: List<LtSource> = emptyList(),
    val model: String = "",
    val searched: Boolean = false,
    val searchNote: String = ""
)
