/*
 * Suppresses a repeat preview of the same kind within GAP_MS, keeping the last granted claim in
 * synchronized state.
 */
package com.bralavan.screenreader.service

/** Lets a preview of one kind play once, not again for every focus change within [GAP_MS]. */
object PreviewGate {
    const val GAP_MS = 700L
    private var lastKind = -1
    private var lastAt = 0L

    /** True when [kind] may be previewed now; the claim is recorded. */
    @Synchronized
    fun claim(kind: Int, now: Long): Boolean {
        // A refusal does not move lastAt: claims of kind 3 at 1000, 1500 and 1700 give true, false
        // and true. A different kind passes at once.
        if (kind == lastKind && now - lastAt < GAP_MS) return false
        lastKind = kind
        lastAt = now
        return true
    }
}
