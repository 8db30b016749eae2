package com.privarix.app.util

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * SettingsBackup — exports the app setup (the listed preference files, the rules
 * and the saved conversations) to one JSON file, and restores it on another device.
 *
 * Format: `{ format:"fmd-settings", version:1, app, prefs:{ file → {key → {t, v}} }, rules:{...}, conversations:[...] }`.
 *
 * Every value is exported TYPED (b/i/l/f/str/s) so a restore writes it back with
 * the same SharedPreferences type; keys missing from a backup are left untouched.
 *
 * SECURITY: every value passes [isSecret] at BOTH ends — secret key names,
 * key-like names, and anything shaped like an API key are never written to the
 * file and never applied on restore.
 *
 * MIRROR: every change to the secret stores is copied into the prefs file
 * [MIRROR] (one JSON entry); when the secret stores are found empty at start,
 * they are refilled from there (see [restoreIfNeeded]). The mirror file is not
 * part of the export.
 */
object SettingsBackup {

    /** Settings files exported alongside the secret stores. */
    val PLAIN_FILES = listOf(
        "volume_timing", "instant_triggers", "app_locale",
        "fmd_sys", "key_source", "fmd_vars", "fmd_geo"
    )

    /** Files holding API keys — their secret values are filtered out on export
     *  and import; their whole content is copied into [MIRROR]. */
    val SECRET_FILES = listOf("fmd_lightning", "fmd_ai")

    /** Prefs file holding the mirror copy of [SECRET_FILES]. */
    const val MIRROR = "fmd_settings_mirror"

    private val SECRET_NAMES = setOf("gk", "ok", "qk", "ek", "xk", "ck", "hk", "key", "keys_v2")
    private val SECRET_VALUE = Regex(
        "AIza[0-9A-Za-z_-]{20,}|sk-[A-Za-z0-9_-]{16,}|gsk_[A-Za-z0-9]{16,}" +
            "|sk_car_[A-Za-z0-9]{8,}|xai-[A-Za-z0-9]{16,}|sk_[a-f0-9]{30,}"
    )

    /** True if a key/value must NEVER be exported or imported. */
    fun isSecret(name: String, value: Any?): Boolean {
        val k = name.lowercase()
        if (k in SECRET_NAMES || k.startsWith("tk_") || k.startsWith("ov_")) return true
        // Any key name containing these fragments counts as secret whatever its value, e.g.
        // "openai_apikey", "auth_token" or "geo_key".
        if (k.contains(Regex("(api_?key|apikey|secret|token|password|passwd|bearer|_key$|^key_)"))) return true
        // Non-string values are never secret by content, so booleans and numbers under ordinary
        // names always pass.
        val s = value as? String ?: return false
        if (SECRET_VALUE.containsMatchIn(s)) return true
        // A long run of mixed-case letters and digits with no spaces is treated as a key, e.g. a
        // 40-character base64 token; shorter or single-case strings pass.
        return s.length >= 40 && !s.contains(' ') &&
            s.matches(Regex("^[A-Za-z0-9+/=_-]+$")) &&
            s.contains(Regex("[0-9]")) && s.contains(Regex("[A-Z]")) && s.contains(Regex("[a-z]"))
    }

    private fun prefs(context: Context, name: String) =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Converts a prefs dump into typed JSON entries, sorted by key, secrets skipped. */
    fun toJson(all: Map<String, *>): JsonObject = toJsonTyped(all, true)

    private fun toJsonTyped(all: Map<String, *>, skipSecrets: Boolean): JsonObject {
        val o = JsonObject()
        // Sorting by key keeps the export stable, so two backups of the same settings come out
        // byte-identical.
        for ((k, v) in all.toSortedMap()) {
            if (v == null || (skipSecrets && isSecret(k, v))) continue
            val e = JsonObject()
            when (v) {
                is Boolean -> { e.addProperty("t", "b"); e.addProperty("v", v) }
                is Int -> { e.addProperty("t", "i"); e.addProperty("v", v) }
                is Long -> { e.addProperty("t", "l"); e.addProperty("v", v) }
                is Float -> { e.addProperty("t", "f"); e.addProperty("v", v) }
                is Set<*> -> { e.addProperty("t", "s"); e.addProperty("v", v.joinToString("\u0001")) }
                else -> { e.addProperty("t", "str"); e.addProperty("v", v.toString()) }
            }
            o.add(k, e)
        }
        return o
    }

    /** Serializes every settings file + the current rules JSON into one blob. */
    fun exportJson(c: Context, rulesJson: String?): String {
        val root = JsonObject()
        root.addProperty("format", "fmd-settings")
        root.addProperty("version", 1)
        root.addProperty("app", c.packageName)
        val pf = JsonObject()
        // secret stores included here too — but those values filter themselves
        (SECRET_FILES + PLAIN_FILES).forEach { pf.add(it, toJson(prefs(c, it).all)) }
        root.add("prefs", pf)
        // Rules are embedded as parsed JSON, not as a string; a malformed rulesJson throws here
        // and aborts the whole export.
        if (rulesJson != null) root.add("rules", JsonParser.parseString(rulesJson))
        // saved conversations, one JSON file each; unreadable files are skipped
        val cv = JsonArray()
        File(c.filesDir, "conversations")
            .listFiles { file -> file.name.endsWith(".json") }
            ?.sortedBy { it.name }?.forEach { f ->
                try { cv.add(JsonParser.parseString(f.readText())) } catch (_: Exception) {}
            }
        root.add("conversations", cv)
        return root.toString()
    }

    /** Applies a backup file onto this device. Returns the number of applied
        settings and the imported RULES JSON (if any) for the caller to reload. */
    fun importJson(c: Context, text: String): Pair<Int, String?> {
        val root = JsonParser.parseString(text).asJsonObject
        // Rejects any JSON that is not one of these exports before anything is written.
        require(root["format"]?.asString == "fmd-settings") { "not a settings file" }
        var count = 0
        root.getAsJsonObject("prefs")?.let { pf ->
            (SECRET_FILES + PLAIN_FILES).forEach { file ->
                val o = pf.getAsJsonObject(file) ?: return@forEach
                val ed = prefs(c, file).edit()
                count += apply(ed, o)
                // Keys already on the device but missing from the backup are kept, because the
                // editor is never cleared.
                ed.apply()
            }
        }
        root.getAsJsonArray("conversations")?.forEach { conversation ->
            try {
                val obj = conversation.asJsonObject
                val id = obj["id"].asString
                // The id becomes a file name, so it is limited to 1–40 letters, digits and dashes;
                // anything else, including path separators, is skipped.
                if (!id.matches(Regex("[0-9A-Za-z-]{1,40}"))) return@forEach
                val dir = File(c.filesDir, "conversations").apply { mkdirs() }
                File(dir, "$id.json").writeText(conversation.toString())
            } catch (_: Exception) {}
        }
        // Rules are returned as JSON text, not applied here; the caller reloads them.
        val rules = root.get("rules")?.toString()
        return Pair(count, rules)
    }

    /** Writes the typed entries of [o] into [e]; returns how many were written. */
    fun apply(e: android.content.SharedPreferences.Editor, o: JsonObject): Int = applyTyped(e, o, true)

    private fun applyTyped(e: android.content.SharedPreferences.Editor, o: JsonObject, skipSecrets: Boolean): Int {
        var n = 0
        for ((k, el) in o.entrySet()) {
            val entry = el.asJsonObject
            val v = entry.get("v")
            // Entries without a type tag are skipped and not counted.
            val t = entry.get("t")?.asString ?: continue
            // Only text values go through the content checks; other types are judged by key name
            // alone.
            val sv = if (t == "str") v.asString else null
            // Checked again on import so a hand-edited backup cannot inject a key.
            if (skipSecrets && isSecret(k, sv)) continue        // secrets never come in via file
            when (t) {
                "b" -> e.putBoolean(k, v.asBoolean)
                "i" -> e.putInt(k, v.asInt)
                "l" -> e.putLong(k, v.asLong)
                "f" -> e.putFloat(k, v.asFloat)
                "s" -> e.putStringSet(k, v.asString.split("\u0001").filter { it.isNotEmpty() }.toSet())
                else -> e.putString(k, v.asString)
            }
            n++
        }
        return n
    }

    // ═══ mirror of the secret stores ═══

    /** Registers the mirror listeners + runs the restore check. Call once at app start. */
    fun install(c: Context) {
        // Restore runs before the first mirror so an emptied store is refilled from the old copy
        // instead of the mirror being skipped as empty.
        restoreIfNeeded(c)
        mirror(c)
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            mirror(c)
        }
        // SharedPreferences keeps listeners only weakly, so without this list the lambda could be
        // collected and mirroring would stop.
        listeners.add(listener) // strong ref — prefs holds listeners weakly
        // The same listener watches every secret file; any change re-mirrors all of them.
        SECRET_FILES.forEach { prefs(c, it).registerOnSharedPreferenceChangeListener(listener) }
    }
    private val listeners = mutableListOf<android.content.SharedPreferences.OnSharedPreferenceChangeListener>()

    /** Copies the current secret files into the mirror (only when non-empty). */
    fun mirror(c: Context) {
        try {
            val dump = JsonObject()
            SECRET_FILES.forEach { f -> dump.add(f, toJsonTyped(prefs(c, f).all, false)) }
            val anyData = dump.entrySet().any { it.value.asJsonObject.size() > 0 }
            // An all-empty dump never overwrites the mirror, so clearing the stores keeps the last
            // good copy for restoreIfNeeded.
            if (!anyData) return
            prefs(c, MIRROR).edit()
                .putString("data", dump.toString())
                .putLong("at", System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {}
    }

    /**
     * For every secret store that is EMPTY while the mirror holds data for it,
     * restores that store from the mirror. Stores with content are left alone.
     */
    fun restoreIfNeeded(c: Context) {
        try {
            val raw = prefs(c, MIRROR).getString("data", null) ?: return
            val dump = JsonParser.parseString(raw).asJsonObject
            SECRET_FILES.forEach { f ->
                val p = prefs(c, f)
                // Only a completely empty store is refilled; a store with even one key keeps its
                // current content.
                if (p.all.isEmpty()) {
                    dump.getAsJsonObject(f)?.let { o ->
                        val ed = p.edit(); applyTyped(ed, o, false); ed.apply()
                    }
                }
            }
        } catch (_: Exception) {}
    }
}
