package com.privarix.app.lightning

import android.content.Context
import com.privarix.app.R

/**
 * When a cloud voice fails for account-wide reasons, record one durable notice so
 * the user finds out in settings instead of silently getting a worse voice.
 *
 * Only these reasons are noticed: Eleven's library refusal, Cartesia's key error
 * and Gemini's quota.
 */
object LtVoiceNotice {

    /**
     * Notices live in the same preferences file as other lightning settings; the pending and shown
     * sets are stored as enum names, so renaming a Kind orphans its stored entries.
     */
    private const val PREFS = "fmd_lightning"
    private const val PENDING = "voice_notice_pending1046"
    private const val SHOWN = "voice_notice_shown1046"

    /** Logical reasons → one settings banner string. */
    enum class Kind { ELEVEN_FREE, CARTESIA_KEY, GEMINI_QUOTA }

    fun textRes(k: Kind) = when (k) {
        Kind.ELEVEN_FREE -> R.string.lt_vn_eleven_free
        Kind.CARTESIA_KEY -> R.string.lt_vn_cartesia_key
        Kind.GEMINI_QUOTA -> R.string.lt_vn_gemini_quota
    }

    /** PURE — which queued notices still need to be shown. */
    fun due(pending: Set<String>, shown: Set<String>): List<Kind> =
        Kind.entries.filter { it.name in pending && it.name !in shown }

    /**
     * Classify one attempt outcome into a notice (or null for anything else).
     * `step` is the cloud engine key, `err` the error of that attempt.
     */
    fun kindOf(step: String, err: LtError?): Kind? {
        if (err == null) return null
        return when {
            step == "eleven" && Eleven.libraryRefused(err) -> Kind.ELEVEN_FREE
            step == "cartesia" && err.kind == LtError.Kind.KEY -> Kind.CARTESIA_KEY
            step == "gemini" && LtVoicePlan.why(err) == "quota" -> Kind.GEMINI_QUOTA
            else -> null
        }
    }

    /** Queue a notice for the next settings open. Idempotent. */
    fun flag(c: Context, k: Kind) {
        try {
            val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val shown = p.getStringSet(SHOWN, emptySet()) ?: emptySet()
            val pending = p.getStringSet(PENDING, emptySet()) ?: emptySet()
            // A notice already shown is never queued again, so each kind reaches the user at most
            // once per install of this store.
            if (k.name in shown || k.name in pending) return // dedupe
            // A new set is written rather than mutating the returned one, which SharedPreferences
            // forbids changing in place.
            p.edit().putStringSet(PENDING, pending + k.name).apply()
            LtUsage.add("tts", "voice notice queued for settings: ${k.name}")
        } catch (e: Exception) {
            // Queueing a notice is best-effort.
        }
    }

    /**
     * Settings open: fetch what is due AND move it pending→shown in one commit,
     * so each notice appears exactly once. Empty list on any storage error.
     */
    fun take(c: Context): List<Kind> {
        // Failing to open the store returns at once, since nothing can be read or written.
        val p = try {
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        } catch (e: Exception) {
            return emptyList()
        }
        try {
            val shown = p.getStringSet(SHOWN, emptySet()) ?: emptySet()
            val pending = p.getStringSet(PENDING, emptySet()) ?: emptySet()
            val due = due(pending, shown)
            if (due.isNotEmpty()) {
                // Shown gains the due names and pending is cleared in one edit, so a second
                // settings open returns an empty list.
                p.edit().putStringSet(SHOWN, shown + due.map { it.name })
                    .putStringSet(PENDING, emptySet()).apply()
            }
            return due
        } catch (e: Exception) {
            // A corrupt store yields no notices.
        }
        return emptyList()
    }
}
