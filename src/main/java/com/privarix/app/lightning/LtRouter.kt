package com.privarix.app.lightning

/**
 * Picks an engine for one transcript. Pure function of its inputs.
 */
object LtRouter {
    /** Confidence at or above this runs a Hybrid command locally even when the cloud is available. */
    const val CONFIDENT = 75
    /** Confidence below this never runs a command locally. */
    const val USABLE = 50

    fun route(
        e: LtEdition,
        parse: LtParse?,
        hasKey: Boolean,
        online: Boolean,
        /** Apply the confidence thresholds? When false, confidence counts as 0. */
        useConfidence: Boolean = true,
    ): LtRoute {
        // Explicit parentheses are needed here: without them the elvis would wrap the whole if,
        // and a false flag would still use parse.conf.
        val conf = if (useConfidence) parse?.conf ?: 0 else 0
        val isCommand = parse != null && parse.command && parse.intents.isNotEmpty()
        // A recognised command flagged as a question still wants the cloud, so a null parse, a
        // non-command and a question all count.
        val wantsCloud = parse == null || !isCommand || parse.question
        val cloudReady = hasKey && online
        // A missing key outranks being offline, so with neither the reason is NO_KEY.
        val why = if (!hasKey) LtRoute.Why.NO_KEY else LtRoute.Why.OFFLINE

        return when (e) {
            LtEdition.LOCAL -> when {
                // Local never consults the cloud: a usable command runs, anything else ends in
                // NoCloud or NotUnderstood.
                isCommand && conf >= USABLE -> LtRoute.Local(parse!!)
                parse == null -> LtRoute.NoCloud(LtRoute.Why.NO_ENGINE, false)
                parse.question -> LtRoute.NoCloud(LtRoute.Why.LOCAL_EDITION, true)
                else -> LtRoute.NotUnderstood
            }
            LtEdition.ADVANCED -> if (cloudReady) {
                // Advanced always answers by cloud when ready; a command scoring, say, 60 still
                // gets search because 60 < 75.
                LtRoute.Cloud(search = wantsCloud || conf < CONFIDENT)
            } else {
                LtRoute.NoCloud(why, wantsCloud)
            }
            LtEdition.HYBRID -> when {
                // Order matters: a confident command stays local even when the cloud is ready,
                // while 50–74 runs locally only as an offline or no-key fallback.
                isCommand && conf >= CONFIDENT -> LtRoute.Local(parse!!)
                cloudReady -> LtRoute.Cloud(search = wantsCloud)
                isCommand && conf >= USABLE -> LtRoute.Local(parse!!)
                parse == null && !cloudReady -> LtRoute.NoCloud(LtRoute.Why.NO_ENGINE, false)
                else -> LtRoute.NoCloud(why, wantsCloud)
            }
        }
    }
}
