package com.bralavan.screenreader.service

/**
 * Our own call screen speaks the caller itself, so the call notification of our package is not
 * read while that screen was shown recently.
 */
object OwnCallScreenMute {
    /** How long after the call screen was last shown its notification stays silent. */
    const val SCREEN_MS = 15_000L

    /** [screenAt] is the uptime the call screen was last shown, 0 if never. */
    fun skipNow(screenAt: Long, now: Long): Boolean = screenAt != 0L && now - screenAt in 0..SCREEN_MS
}
