/*
 * Keeps a short, thread-safe list of recently spoken reader texts, trimmed, each with its frame
 * and its arrival time.
 */
package com.privarix.app.lightning.live

/**
 * The texts the screen reader spoke, as its pipe reports them (frame type 3), each with the
 * reader's audio frame it started at: what the microphone may pick up again as echo.
 * The last [MAX] within [KEEP_MS] are kept.
 */
internal object ReaderEcho {

    data class Said(val text: String, val frame: Long, val at: Long)

    const val MAX = 20
    const val KEEP_MS = 30_000L

    private val said = ArrayDeque<Said>()

    fun add(text: String, frame: Long) {
        if (text.isBlank()) return
        val now = System.currentTimeMillis()
        synchronized(said) {
            said.addLast(Said(text.trim(), frame, now))
            // Pruning happens only in add. It drops the oldest entries past the count limit or
            // older than KEEP_MS.
            while (said.size > MAX || (said.isNotEmpty() && now - said.first().at > KEEP_MS)) said.removeFirst()
        }
    }
}
