package com.privarix.app.lightning

import java.util.concurrent.ConcurrentHashMap

/**
 * Gate of the effects a reply may carry: sounds the app itself decided (a game verdict, a
 * reaction) are trusted for a short while, a praise or late moment is remembered, and a reply
 * that ends in a question or asks a riddle gets no reaction sound.
 */
object LtFxGate {
    private const val TRUST_MS = 15_000L
    private val trusted = ConcurrentHashMap<String, Long>()

    /** When the user was last praised (a right answer, a won round). */
    @Volatile var praiseAt = 0L
    /** Until when an effect may still come late; 0 for none. */
    @Volatile var lateUntil = 0L

    /** A riddle or quiz question in the text. */
    val RIDDLE = Regex("(?i)\\b(riddle|quiz|guess)\\b|\u0644\u063a\u0632|\u062d\u0632\u0648\u0631\u0629|\u0641\u0632\u0648\u0631\u0629|\u0633\u0624\u0627\u0644")

    fun trust(id: String) { trusted[LtSfx.family(id)] = System.currentTimeMillis() }

    fun trusted(id: String, now: Long = System.currentTimeMillis()): Boolean =
        trusted[LtSfx.family(id)]?.let { now - it in 0 until TRUST_MS } == true

    fun clearTrust() = trusted.clear()

    fun endsWithQuestion(text: String): Boolean =
        text.trim().trimEnd('"', '\'', ')', '\u00BB').let { it.endsWith("?") || it.endsWith("\u061F") }
}
