package com.privarix.app.core

/** Receives the detector's 13-long dispatch records (5 header fields, then the 8 machine outputs). */
fun interface KeySink {
    fun onRecord(rec: LongArray)
}
