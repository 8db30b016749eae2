package com.privarix.app.lightning

/**
 * Detects whether an utterance asks to play a SOUND.
 */
object LtSoundStart {

    /**
     * Milliseconds.
     */
    const val MODEL_GRACE_MS = 2500L

    /**
     * Milliseconds.
     */
    const val MAX_WAIT_MS = 1500L

    /** Both sides of a sound request: an ASK word ("play / let me hear") AND the sound word
     *  itself, each as a whole space-delimited word. */
    private val ASK = Regex(
        "(?<=\\s)(شغل|شغلي|سمعني|سمعنا|اسمع|نسمع|ابي|ابغى|ابغي|بغيت|ابغا|حط|play|hear)(?=\\s)"
    )
    /**
     * Apostrophes are stripped before matching here, unlike LtSoundAsk.norm, so contractions are
     * split.
     */
    private val SOUNDW = Regex("(?<=\\s)(صوت|اصوات|الصوت|sound|sounds)(?=\\s)")

    /** True when the utterance reads as asking for a SOUND: the cues norm(), lowercased,
     *  punctuation dropped, then both an ASK word and the sound word must be present. */
    fun asks(t: String): Boolean {
        // Padding with spaces on both ends lets the lookbehind/lookahead in ASK and SOUNDW match
        // the first and last word too.
        val s = " ${LtSfx.Cues.norm(t).lowercase().replace(Regex("[^\\p{L}\\p{N} ]"), " ").replace(Regex("\\s+"), " ").trim()} "
        return ASK.containsMatchIn(s) && SOUNDW.containsMatchIn(s)
    }
}
