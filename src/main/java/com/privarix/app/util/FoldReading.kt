package com.privarix.app.util

import android.content.Context

/** One fold reading = the state + where it came from. */
data class FoldReading(
    val state: FoldState,
    val source: (Context) -> String,            // which source produced it
    val detail: (Context) -> String,            // the raw signal behind the chosen state
)
