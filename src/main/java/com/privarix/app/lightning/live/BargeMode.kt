package com.privarix.app.lightning.live

/**
 * Barge-in modes: which input may interrupt speech playback.
 *  - VOICE: the default mode.
 *  - KEYWORD: keywords only.
 */
object BargeMode {
    const val VOICE = "voice"
    const val KEYWORD = "keyword"
    val ALL = listOf(VOICE, KEYWORD)
    /**
     * Anything but KEYWORD, including null or unknown strings, falls back to VOICE.
     */
    fun of(s: String?): String = if (s == KEYWORD) KEYWORD else VOICE

    /**
     * Under Shouters, keyword stops are disabled whatever the barge mode is.
     */
    fun keywordStops(shouters: Boolean): Boolean = !shouters   // off under Shouters

    /** Keyword mode applies only when [shouters] is off. */
    fun keywordOnly(mode: String, shouters: Boolean): Boolean = !shouters && of(mode) == KEYWORD
}
