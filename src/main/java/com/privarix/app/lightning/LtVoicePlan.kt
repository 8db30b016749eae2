package com.privarix.app.lightning

import java.util.regex.Pattern

/**
 * The reading-voice engine PLAN, and the WHY behind a failure. Pure, so it runs
 * without the Android framework.
 *
 * The phone's system voice and espeak always close the plan as fallbacks.
 */
object LtVoicePlan {
    const val AUTO = "auto"
    const val PHONE = "phone"
    const val ESPEAK = "espeak"
    const val READER = "reader"

    /** The cloud cascade order. */
    val CLOUD_ORDER = listOf("cartesia", "eleven", "gemini")

    const val CLOUD_BUDGET_MS = 15_000L
    const val CLOUD_FIRST_AUDIO_MS = 10_000
    const val PHONE_SLOW_MIN_MS = 4_000L

    /** What a choice resolves to, given the edition and whether a cloud voice is ready. */
    fun resolve(choice: String, edition: LtEdition, cloudReady: Boolean): String =
        when {
            // An empty choice is treated like AUTO rather than as an engine name.
            choice != AUTO && choice.isNotEmpty() -> choice // an explicit pick wins, everywhere
            edition == LtEdition.LOCAL -> ESPEAK            // Local has no cloud to prefer
            cloudReady -> "eleven"
            else -> PHONE
        }

    /**
     * The engines one choice will attempt, in order: the resolved engine, a cloud
     * slow-switch engine, the other keyed clouds, then phone and espeak.
     */
    fun steps(
        resolved: String,
        readerActive: Boolean,
        canSpeak: Boolean,
        slowSwitch: String = "",
        keyedCloud: List<String> = emptyList(),
    ): List<String> {
        // With the reader active and able to speak, a phone choice tries the reader first and
        // keeps the phone right after it.
        val engine = if (resolved == PHONE && readerActive && canSpeak) listOf(READER, PHONE) else listOf(resolved)
        // The slow switch only adds a cloud engine; phone, espeak and reader are already covered
        // by the plan itself.
        val slowCloud = slowSwitch.takeIf { it.isNotBlank() && it != resolved && it !in setOf(PHONE, ESPEAK, READER) }
        // Other keyed clouds are added only when a cloud was resolved, so local choices never
        // spill into cloud calls.
        val otherClouds = if (resolved == READER || resolved == PHONE || resolved == ESPEAK) emptyList() else keyedCloud.filter { it != resolved }
        val tail = listOf(PHONE, ESPEAK)
        // distinct keeps the first position of each engine, e.g. resolved "phone" gives [phone,
        // espeak], not a repeated phone.
        return (engine + (slowCloud?.let { listOf(it) } ?: emptyList()) + otherClouds + tail).distinct()
    }

    /** Whether the reader should be silenced: only when asked and the plan does not end on the reader. */
    fun silenceReader(steps: List<String>, recentlySpoke: Boolean): Boolean =
        recentlySpoke && steps.lastOrNull() != READER

    /** Time limit before the slow switch applies, at least PHONE_SLOW_MIN_MS; null when it does not apply. */
    fun slowLimit(slowSwitch: String, localHasBeenTimed: Boolean, readerActive: Boolean, readerTimeout: Int): Long? =
        if (slowSwitch.isNotBlank() && localHasBeenTimed && readerActive) maxOf(readerTimeout.toLong(), PHONE_SLOW_MIN_MS) else null

    /** Whether a cached error text looks like a 402 or a library-voice refusal. */
    fun stale402(cached: String): Boolean =
        Pattern.compile("""\b402\b""").matcher(cached).find() ||
            cached.contains("library voice", ignoreCase = true)

    /**
     * PURE bookkeeping: whether the spoken engine differs from the resolved one.
     * The reader standing in for the phone does not count as a fallback.
     */
    fun fellBack(resolved: String, spokeWith: String): Boolean =
        spokeWith != resolved && !(resolved == PHONE && spokeWith == READER)

    /**
     * Whether the chosen engine is worth retrying: not for key, quota, library,
     * missing-format, cached or unknown-voice errors.
     */
    fun retryChosen(err: LtError?): Boolean =
        err != null && err.kind != LtError.Kind.NO_KEY && err.kind != LtError.Kind.KEY &&
            why(err) != "quota" && !Eleven.libraryRefused(err) &&
            !(err.kind == LtError.Kind.FORMAT && ": no " in err.detail) &&
            !err.detail.startsWith("cached ") && !err.detail.startsWith("unknown voice")

    /** The WHY key behind a failure: quota, key, slow, net or other. */
    fun why(e: LtError): String = when {
        // Quota is checked first, so a KEY or NET error whose text mentions 429 or quota still
        // counts as quota.
        e.kind == LtError.Kind.QUOTA ||
            Pattern.compile("""\b429\b|RESOURCE_EXHAUSTED|quota""", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
                .matcher(e.detail).find() -> "quota"
        e.kind == LtError.Kind.KEY -> "key"
        // A NET error whose detail starts with "slow" is told apart from other network failures.
        e.kind == LtError.Kind.NET && e.detail.startsWith("slow") -> "slow"
        e.kind == LtError.Kind.NET -> "net"
        else -> "other"
    }
}
