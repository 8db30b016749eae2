package com.privarix.app.roles.browser.ab

/**
 * One compiled request-blocking rule.
 */
class AbRule(
    val pattern: String,
    val flags: Int,
    val types: Int,        // T_* bit set
    val incl: List<String>?,
    val excl: List<String>?,
) {
    /**
     * Each flag is a distinct power of two, so a rule combines several with or.
     */
    companion object {
        const val EXCEPTION = 1
        const val IMPORTANT = 2
        const val P3 = 4             // third-party
        const val P1 = 8             // first-party
        const val HOST_ANCHOR = 16   // ||
        const val LEFT_ANCHOR = 32   // anchored at URL start (|)
        const val RIGHT_ANCHOR = 64  // anchored at URL end (|)
        const val MATCH_CASE = 128
        const val REDIRECT = 256     // $redirect

        // Resource-type bits. Default mask: all types except documents and popups.
        const val T_SCRIPT = 1
        const val T_IMAGE = 2
        const val T_CSS = 4
        const val T_XHR = 8
        const val T_FRAME = 16
        const val T_FONT = 64
        const val T_MEDIA = 32
        const val T_OTHER = 128
        const val T_DOC = 256
        const val T_POPUP = 512
        const val T_PING = 1024
        const val T_WS = 2048

        /**
         * Equals 3327: every type bit except T_DOC (256) and T_POPUP (512).
         */
        const val T_DEFAULT = T_SCRIPT or T_IMAGE or T_CSS or T_XHR or T_FRAME or T_FONT or
                T_MEDIA or T_OTHER or T_PING or T_WS
    }
}
