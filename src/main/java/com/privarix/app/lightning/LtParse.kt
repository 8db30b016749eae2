package com.privarix.app.lightning

/**
 * The local parser's reading of one utterance: its kind ('C' a command, 'Q' a question, 'U' not
 * placed), a confidence from 0 to 100 and the intents it found, in order.
 */
data class LtParse(val kind: Char, val conf: Int, val intents: List<LtIntent>) {
    /** A command to run on the phone. */
    val command: Boolean get() = kind == 'C'

    /** A question that wants an answer rather than an action. */
    val question: Boolean get() = kind == 'Q'

    companion object {
        /** Nothing understood. */
        val NONE = LtParse('U', 0, emptyList())
    }
}
