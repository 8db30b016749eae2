/*
 * Decides, per package, whether a notification post should be suppressed. Child posts record their
 * time in a map, and an ongoing post from the same package that arrives up to five seconds after a
 * child is suppressed. The map is shared by all callers and guarded by the method's lock.
 */
package com.bralavan.screenreader.service

/**
 * Suppresses a group post that arrives within [WINDOW_MS] after a child post
 * of the same package.
 */
class NotifGroupFilter {

    private val lastChild = HashMap<String, Long>()   // keyed by posting package

    /**
     * Returns false when the entry should be suppressed. A [child] post records
     * its time per package; an [ongoing] post is suppressed when a child of the
     * same package was recorded 0..[WINDOW_MS] ms before [now].
     */
    @Synchronized
    fun accept(pkg: String, ongoing: Boolean, child: Boolean, now: Long): Boolean {
        // Non-ongoing posts are never suppressed; only children update the map.
        if (!ongoing) {
            if (child) {
                // Drop stale entries once the map grows past 64 packages.
                lastChild[pkg] = now
                // Pruning runs only past 64 packages, removing entries older than WINDOW_MS.
                if (lastChild.size > 64) lastChild.entries.removeIf(NotifPredicate { e: Map.Entry<String, Long> -> now - e.value > WINDOW_MS })
            }
            return true
        }
        // An ongoing post from a package with no recorded child is accepted. Example: a child at
        // 10_000 and an ongoing post at 14_000 give a gap of 4_000, which is in range, so the
        // result is false; at 15_001 it is true.
        val t = lastChild[pkg] ?: return true
        // A child timestamp later than now gives a negative gap, which is outside the range and is
        // accepted.
        return now - t !in 0..WINDOW_MS
    }

    companion object { const val WINDOW_MS = 5_000L }
}
