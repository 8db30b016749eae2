/*
 * Decides when the early pass-through area around a tapped OCR item opens and when it times out.
 * The caller keeps the arm time and passes the flags in.
 */
package com.bralavan.screenreader.service

/**
 * The early pass-through area. While an injected tap on an OCR item is checked, the
 * item's area already lets real touches through (silently), so a second tap by the user reaches
 * the app. Pure; the service only wires booleans in.
 */
object OcrEarlyPass {
    @Volatile var legacy = false

    /**
     * Example: armed at 5000 and asked at 8000 gives 3000, so the area expires. An arm time of 0
     * never expires.
     */
    const val EARLY_MS = 3000L

    /**
     * Whether to arm the early area: needs Android 11 (passthrough regions), an injected tap, no
     * pass already on, and the fixes it builds on (OcrItemRegion, OcrBoundedPass) not set to
     * legacy.
     */
    fun armEarly(sdk: Int, injected: Boolean, passOn: Boolean, regionLegacy: Boolean, passLegacy: Boolean): Boolean =
        !legacy && sdk >= 30 && injected && !passOn && !regionLegacy && !passLegacy

    /** The early area closes after EARLY_MS, unless a full pass has taken the region over. */
    fun earlyExpired(armedAt: Long, now: Long, passRegion: Boolean): Boolean =
        !passRegion && armedAt != 0L && now - armedAt >= EARLY_MS
}
