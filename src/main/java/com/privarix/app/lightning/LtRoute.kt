package com.privarix.app.lightning

/**
 *   Local      — answer on-device: a recognised command whose
 *                confidence clears the edition's threshold.
 *   Cloud      — answer via the provider. Hybrid/Advanced, key
 *                present and online; [Cloud.search] says whether to
 *                search.
 *   NoCloud    — the request needs something Local can't do and there's
 *                no cloud to take it: honest "not understood" + a reason.
 *   NotUnderstood — couldn't place it at all.
 */
sealed class LtRoute {
    data class Local(val parse: LtParse) : LtRoute()
    data class Cloud(val search: Boolean) : LtRoute()
    /** [why] is a neutral token; the UI maps it to a string. */
    data class NoCloud(val why: Why, val question: Boolean) : LtRoute()
    /**
     * Reached only in the Local edition, for a parse that is neither a usable command nor a
     * question.
     */
    object NotUnderstood : LtRoute()

    enum class Why { NO_KEY, OFFLINE, LOCAL_EDITION, NO_ENGINE }
}
