package com.privarix.app.shortcuts

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import androidx.core.content.pm.ShortcutManagerCompat
import com.privarix.app.R
import com.privarix.app.lightning.LightningActivity
import java.util.Locale

/**
 * Screen reader shortcut ids, their launcher aliases, the target resolver and the one-time
 * retirement of the old `sr_*` shortcuts.
 */
object SrShortcuts {

    const val EXTRA_RULE = "rule"
    const val SLOTS = 5
    const val VOICE = "builtin:lightning_voice"
    /** The Lightning builtins, voice first. */
    val BUILTINS = listOf(VOICE, LIVE, CHAT)

    fun aliasFor(id: String) = when (id) {
        VOICE -> "SrVoice"
        LIVE -> "SrLive"
        CHAT -> "SrChat"
        else -> ""
    }
    fun slotAlias(i: Int) = "SrSlot$i"
    fun aliases(): List<String> = BUILTINS.map { aliasFor(it) } + (1..SLOTS).map { slotAlias(it) }

    const val PREFS = "fmd_sr_shortcuts"
    /** Set once the retirement has run. */
    private const val RETIRED = "retired92"

    const val META = "fmd.rule"
    const val LIVE = "builtin:lightning_live"
    const val CHAT = "builtin:lightning_chat"

    sealed class Pick {
        data class Builtin(val id: String) : Pick()
        data class Rule(val id: Long, val name: String) : Pick()
        object Refused : Pick()
        object Unknown : Pick()
    }

    fun chatIntent(c: Context): Intent =
        LightningActivity.intent(c, false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** First non-blank of the explicit target, an `fmd://rule/...` path and the fallback. */
    fun target(action: String?, data: Uri?, rule: String?): String? {
        action?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (data != null && data.scheme == "fmd" && data.host == "rule") {
            data.pathSegments.joinToString("/").trim().takeIf { it.isNotEmpty() }?.let { return it }
        }
        return rule?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Maps a target (a builtin name, `slot:N`, `rule:ID`, a rule id or a rule name) to a pick;
     * anything not in [exposed] is refused.
     */
    fun resolve(t: String, rules: List<Pair<Long, String>>, exposed: Set<String>, slots: Map<Int, Long>): Pick {
        val trimmed = t.trim()
        // Builtin names match case-insensitively in full, short or bare form, so "Voice" and
        // "lightning_voice" both give VOICE.
        val builtin = when (trimmed.lowercase(Locale.ROOT)) {
            CHAT, "chat", "lightning_chat" -> CHAT
            LIVE, "live", "lightning_live" -> LIVE
            VOICE, "voice", "lightning_voice" -> VOICE
            else -> null
        }
        // A builtin is returned only when it is exposed; otherwise the lookup stops here as
        // refused and never falls through to rule names.
        if (builtin != null) return if (builtin in exposed) Pick.Builtin(builtin) else Pick.Refused
        // Names compare lowercased with runs of whitespace collapsed, so "My  Rule" matches "my
        // rule".
        val norm = { s: String -> s.lowercase(Locale.ROOT).replace("\\s+".toRegex(), " ") }
        val id: Long? = when {
            // A slot number that does not parse or has no assigned rule is unknown at once, with
            // no name fallback.
            trimmed.startsWith("slot:") ->
                trimmed.removePrefix("slot:").toIntOrNull()?.let { slots[it] } ?: return Pick.Unknown
            trimmed.startsWith("rule:") -> trimmed.removePrefix("rule:").toLongOrNull()
            else -> trimmed.toLongOrNull()?.takeIf { n -> rules.any { it.first == n } }
                ?: rules.firstOrNull { norm(it.second) == norm(trimmed) }?.first
        }
        // Every id path is checked against the rule list, so a "rule:" id with no matching rule is
        // unknown, not refused.
        val rule = rules.firstOrNull { id != null && it.first == id } ?: return Pick.Unknown
        // Exposure is keyed by the "rule:ID" form whatever form the target used.
        return if ("rule:${rule.first}" in exposed) Pick.Rule(rule.first, rule.second) else Pick.Refused
    }

    /** Fail-closed: nothing is exposed. */
    fun exposed(c: Context): Set<String> = emptySet()

    /** The ids of the old `sr_` shortcuts. */
    fun oldIds(ids: List<String>): List<String> = ids.filter { it.startsWith("sr_") }

    /** Slot number to rule id; none assigned. */
    fun slots(c: Context): Map<Int, Long> = emptyMap()

    /** Other app signed like this one and in the screen reader package namespace. */
    fun trustedCaller(c: Context, pkg: String?): Boolean {
        if (pkg == null) return false
        return try {
            // The caller must be another package, in this namespace and signed with a matching
            // key; any lookup error counts as untrusted.
            pkg != c.packageName && pkg.startsWith("com.privarix.sr.") &&
                c.packageManager.checkSignatures(c.packageName, pkg) == PackageManager.SIGNATURE_MATCH
        } catch (e: Exception) {
            false
        }
    }

    /** Disables the launcher aliases and removes or disables the old `sr_` shortcuts, once.
     *  Every step is best-effort. */
    fun retire(c: Context) {
        val prefs = c.getSharedPreferences(PREFS, 0)
        // The flag makes retirement run at most once; it is set even if individual steps failed.
        if (prefs.getBoolean(RETIRED, false)) return
        val pm = c.packageManager
        for (a in aliases()) {
            try {
                pm.setComponentEnabledSetting(
                    ComponentName(c.packageName, "com.privarix.app.shortcuts.$a"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            } catch (e: Exception) {
            }
        }
        try {
            val old = oldIds(ShortcutManagerCompat.getDynamicShortcuts(c).map { it.id })
            if (old.isNotEmpty()) {
                // Dynamic shortcuts can simply be removed, while pinned ones stay on the launcher
                // and are disabled with a message instead.
                ShortcutManagerCompat.removeDynamicShortcuts(c, old)
            }
        } catch (e: Exception) {
        }
        try {
            val pinned = ShortcutManagerCompat.getShortcuts(c, ShortcutManagerCompat.FLAG_MATCH_PINNED)
            val old = oldIds(pinned.map { it.id })
            if (old.isNotEmpty()) {
                ShortcutManagerCompat.disableShortcuts(c, old, c.getString(R.string.sr_retired))
            }
        } catch (e: Exception) {
        }
        // Clearing drops every other value in these prefs and keeps only the retirement flag.
        prefs.edit().clear().putBoolean(RETIRED, true).apply()
        Log.i("FmdRunRule", "9.2: screen reader shortcuts retired")
    }

}
