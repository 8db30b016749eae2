package com.privarix.app.lightning

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.provider.Settings

/**
 * On-device app & setting launcher. It enumerates the LAUNCHER activities
 * installed on the device and builds alias lists (the launcher label, the
 * label in English and Arabic, plus localized domain aliases) so spoken
 * names resolve to an app. Also fuzzy-matches system settings pages by name.
 */
object LtApps {

    data class Entry(
        /** Spoken name shown to the user. */
        val name: String,
        /** Alias strings to match the query against. */
        val labels: List<String>,
        val pkg: String? = null,
        val action: String? = null,
        val activity: String? = null
    )

    @Volatile private var cache: Pair<Long, List<Entry>>? = null

    /** Alias key → package name fragments that pull in that key's aliases. */
    private val APP_HINTS: Map<String, List<String>> = mapOf(
        "settings" to listOf("com.android.settings"),
        "camera" to listOf("camera"),
        "phone" to listOf("dialer", "contacts.call", "android.phone", "incallui"),
        "messages" to listOf("messaging", "mms"),
        "contacts" to listOf("contacts"),
        "gallery" to listOf("gallery", "photos"),
        "clock" to listOf("deskclock", "clock"),
        "calculator" to listOf("calculator"),
        "calendar" to listOf("calendar"),
        "store" to listOf("com.android.vending"),
        "browser" to listOf("chrome", "browser"),
        "youtube" to listOf("com.google.android.youtube"),
        "whatsapp" to listOf("com.whatsapp")
    )

    /** System settings pages: alias key → intent action. */
    private val SETTINGS: Map<String, String> = mapOf(
        "a11y" to Settings.ACTION_ACCESSIBILITY_SETTINGS,
        "wifi" to Settings.ACTION_WIFI_SETTINGS,
        "bluetooth" to Settings.ACTION_BLUETOOTH_SETTINGS,
        "display" to Settings.ACTION_DISPLAY_SETTINGS,
        "sound" to Settings.ACTION_SOUND_SETTINGS,
        "battery" to Intent.ACTION_POWER_USAGE_SUMMARY,
        "apps" to Settings.ACTION_APPLICATION_SETTINGS,
        "location" to Settings.ACTION_LOCATION_SOURCE_SETTINGS
    )

    /** Localized '|'-separated aliases for app_<key>; the bare key itself is skipped. */
    fun aliases(key: String): List<String> =
        localize("app_$key").split('|').map { it.trim() }
            .filter { it.isNotEmpty() && it != "app_$key" }

    fun clear() { cache = null }

    /** Enumerate launchable apps. Cached for a minute. */
    fun index(c: Context): List<Entry> {
        // Within 60,000 ms of the last build the cached list is returned unchanged, so newly
        // installed apps only show up after expiry or after clear().
        cache?.let { (t, list) -> if (System.currentTimeMillis() - t < 60_000) return list }
        val pm = c.packageManager
        val resolved = try {
            pm.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                PackageManager.MATCH_ALL
            )
        } catch (_: Exception) { emptyList<ResolveInfo>() }
        val out = ArrayList<Entry>()
        for (ri in resolved) {
            val ai = ri.activityInfo ?: continue
            val label = try { ri.loadLabel(pm).toString() } catch (_: Exception) { ai.packageName }
            // LinkedHashSet drops duplicate aliases, such as an English label that equals the
            // launcher label, and keeps the launcher label first.
            val labels = LinkedHashSet<String>().apply {
                add(label)
                // The launcher label in English and Arabic as well.
                val labelRes = ai.labelRes.takeIf { it != 0 } ?: ai.applicationInfo.labelRes
                if (labelRes != 0) {
                    for (lang in listOf("en", "ar")) {
                        try {
                            val cfg = android.content.res.Configuration(c.resources.configuration)
                            cfg.setLocale(java.util.Locale(lang))
                            // The label is read through the target package's own resources. Any
                            // failure, such as the package being uninstalled meanwhile, just skips
                            // that language.
                            val ctx = c.createPackageContext(ai.packageName, 0).createConfigurationContext(cfg)
                            val s = ctx.resources.getString(labelRes)
                            if (s.isNotBlank()) add(s)
                        } catch (_: Exception) {}
                    }
                }
                for ((key, pkgs) in APP_HINTS) {
                    if (pkgs.any { ai.packageName.contains(it) }) addAll(aliases(key))
                }
            }.toList()
            out.add(Entry(
                name = label,
                labels = labels,
                pkg = ai.packageName,
                activity = ai.name
            ))
        }
        // Settings pages.
        for ((key, action) in SETTINGS) {
            // A settings page with no localized aliases gets no entry, because nothing could match
            // it.
            val labels = aliases(key).ifEmpty { null } ?: continue
            out.add(Entry(
                name = labels.first().replaceFirstChar { it.uppercase() },
                labels = labels,
                action = action
            ))
        }
        // The key is package plus activity for apps and an empty package plus the action for
        // settings pages. Activities that resolve twice collapse to the first one seen.
        val deduped = out.distinctBy { "${it.pkg ?: ""}/${it.activity ?: it.action}" }
        cache = System.currentTimeMillis() to deduped
        return deduped
    }

    /** Launch intent for an entry (null if not resolvable). */
    fun intent(c: Context, e: Entry): Intent? = when {
        // The action is checked first, so a settings entry always opens its settings page even if
        // a package were set.
        e.action != null -> Intent(e.action)
        e.pkg != null && e.activity != null ->
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(ComponentName(e.pkg, e.activity))
        // With no activity recorded, the package's default launch intent is used, and that may be
        // null.
        e.pkg != null -> c.packageManager.getLaunchIntentForPackage(e.pkg)
        else -> null
    }?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

    /** Match spoken text to an entry. */
    fun match(query: String, entries: List<Entry>, minScore: Int = 70): LtUiMatch.Pick<Entry> {
        val clean = stripWords(query)
        val pick = LtUiMatch.pick(
            clean,
            entries.flatMap { e -> e.labels.map { it to e } },
            minScore,
            { (_, e) -> if (e.action != null) -1 else 0 },
            { it.first }
        )
        val ambiguous = pick.ambiguous.map { it.second }.distinct()
        // Re-expand the flattened (label, entry) picks to entries.
        val chosen = pick.item?.second
        // Ambiguity is only reported when it spans at least two distinct entries. Several labels
        // of the same entry count once.
        val amb = if (ambiguous.size >= 2) ambiguous else emptyList()
        val direct = LtUiMatch.Pick(
            item = chosen,
            score = pick.score,
            ambiguous = amb
        )
        // With nothing chosen, a single distinct ambiguous entry becomes the pick.
        return if (direct.item == null && ambiguous.size == 1)
            LtUiMatch.Pick<Entry>(item = ambiguous[0], score = pick.score)
        else direct
    }

    /** Remove app-request carrier words so the bare name can match. */
    fun stripWords(q: String): String {
        // Padding with spaces lets patterns that need a space on each side match at the very start
        // and end of the query.
        var s = " " + q.trim() + " "
        val re = java.util.regex.Pattern.compile(
            localize("app_strip"),
            java.util.regex.Pattern.CASE_INSENSITIVE or java.util.regex.Pattern.UNICODE_CASE
        )
        var prev = ""
        // Strip repeatedly until nothing changes, since removing one carrier word can expose
        // another that the pattern only matches with its surrounding spaces.
        while (s != prev) { prev = s; s = re.matcher(s).replaceAll(" ") }
        // When stripping leaves nothing, the original query is matched instead, so a query made
        // only of carrier words still has something to match.
        return s.replace(Regex("\\s+"), " ").trim().ifEmpty { q }
    }
}
