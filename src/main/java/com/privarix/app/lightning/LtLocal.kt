/*
 * Turns short commands into named calls with JSON arguments. parse first checks home and recents
 * phrases with regexes, and otherwise asks the native engine, whose line-based reply decode turns
 * into an LtParse of LtIntent rows. toCall maps one intent onto a call whose arguments args
 * builds. scores, top and best rank candidate names, using native scores when they are available
 * and a similarity fallback otherwise.
 */
package com.privarix.app.lightning

import com.bralavan.screenreader.service.ServiceUtils
import com.privarix.app.core.FmdCore
import com.privarix.app.core.FmdNative
import com.google.gson.JsonObject

object LtLocal {
  @Volatile
  var override: Boolean? = null

  /**
   * Any exception while reading the engine counts as not ready.
   */
  val nativeReady: Boolean get() = override ?: try { FmdCore.engine == FmdCore.Engine.RUST } catch (_: Throwable) { false }

  fun decode(s: String?): LtParse {
    if (s.isNullOrBlank()) return LtParse.NONE
    val lines = s.split(*charArrayOf())
    // The first line is a header. Its first field's first character is the language (default 'U')
    // and its second field is a bucket (default 0).
    val head = lines[0].split(*charArrayOf())
    val lang = head.getOrNull(0)?.firstOrNull() ?: 'U'
    val bucket = head.getOrNull(1)?.toIntOrNull() ?: 0
    val rows = lines.drop(1).mapNotNull { ln ->
      val f = ln.split(*charArrayOf())
      // Lines with fewer than eight fields are dropped. An unparseable third field becomes -1,
      // meaning no value, and other numbers become 0.
      if (f.size < 8) null else LtIntent(f[0], f[1], f[2].toIntOrNull() ?: -1, f[3].toIntOrNull() ?: 0, f[4], f[5], f[6], f[7].toIntOrNull() ?: 0)
    }
    return LtParse(lang, bucket, rows)
  }

  /**
   * Input is cut to 600 characters, and a native failure returns null just as an unready engine
   * does.
   */
  private fun parseNative(s: String): LtParse? = if (nativeReady) try { decode(FmdNative.intentParse(s.take(600))) } catch (_: Throwable) { null } else null

  private val HOME_RE = Regex("(رئيسيه|رئيسية|الرئيسيه|الرئيسية|الشاشه الرئيسيه|الشاشة الرئيسية|الهوم)|\\bgo home\\b|\\bhome ?screen\\b|^home$")
  private val RECENTS_RE = Regex("(تطبيقات الاخيره|تطبيقات الأخيرة|تطبيقات الحديثه|تطبيقات الحديثة|التطبيقات الاخيره|التطبيقات الأخيرة|التطبيقات الأخيره|التطبيقات الحديثه|التطبيقات الحديثة|المهام الاخيره)|\\brecents\\b|\\brecent (apps|tasks)\\b")

  // Short requests for the home screen or recent apps skip the native parser.
  fun globalOverride(text: String): String? {
    val t = ServiceUtils.trimNonNull(text, "text", text)
    // Texts longer than 40 characters are never treated as shortcuts.
    if (t.length > 40) return null
    // Recents is checked first, so "recent apps on home screen" resolves to RECENTS.
    return when { RECENTS_RE.containsMatchIn(t) -> "RECENTS"; HOME_RE.containsMatchIn(t) -> "HOME"; else -> null }
  }

  fun parse(text: String): LtParse? {
    // A shortcut match gives a fixed confidence of 95 and a global_action intent whose stream
    // toCall maps to go_home or recent_apps.
    globalOverride(text)?.let { return LtParse('C', 95, listOf(LtIntent("global_action", "", 0, 0, it, "", "", 95))) }
    return parseNative(text)
  }

  fun scores(query: String, names: List<String>): IntArray {
    if (names.isEmpty()) return intArrayOf()
    // Native scores are used only when there is one score per name. Otherwise a similarity of
    // 0.876 becomes 87.
    if (nativeReady) try { FmdNative.nameScores(query, names.toTypedArray())?.let { if (it.size == names.size) return it } } catch (_: Throwable) {}
    return IntArray(names.size) { i -> (LtNorm.similarity(query, names[i]) * 100).toInt() }
  }

  fun <T> top(query: String, items: List<T>, k: Int, name: (T) -> String): List<T> {
    val names = items.map(name)
    val sc = scores(query, names)
    // Ties keep their input order because the sort is stable.
    return items.indices.sortedByDescending { sc[it] }.take(k).map { items[it] }
  }

  fun <T> best(query: String, items: List<T>, min: Int, name: (T) -> String): Pair<T, Int>? {
    val names = items.map(name)
    val sc = scores(query, names)
    var bi = -1
    // Only a strictly greater score replaces the current best, so the earliest of equal scores
    // wins. If no score reaches min, the result is null.
    for (i in sc.indices) if (sc[i] >= min && (bi < 0 || sc[i] > sc[bi])) bi = i
    return if (bi < 0) null else Pair(items[bi], sc[bi])
  }

  fun toCall(v: LtIntent): LtCall {
    val st = v.state.ifEmpty { "toggle" }
    val a: JsonObject = when (v.act) {
      "set_wifi" -> args("state" to st)
      "set_brightness" -> when {
        v.state == "auto_on" -> args("auto" to true)
        v.state == "auto_off" -> args("auto" to false)
        // A value of -1 falls through to a relative change: a negative rel gives "down", and
        // anything else gives an empty string that args leaves out.
        v.value >= 0 -> args("level" to v.value)
        else -> args("change" to if (v.rel < 0) "down" else "")
      }
      "set_airplane", "set_bluetooth", "set_mobile_data", "set_hotspot", "set_nfc", "set_do_not_disturb", "set_location", "toggle_flashlight" -> args("state" to st)
      "set_ringer" -> args("mode" to v.state.ifEmpty { "NORMAL" })
      "set_volume" -> if (v.value >= 0) args("stream" to v.stream.lowercase().ifEmpty { "media" }, "level" to v.value) else args("stream" to v.stream.lowercase().ifEmpty { "media" }, "change" to if (v.rel < 0) "down" else "")
      "open_app", "uninstall_app" -> args("app_name" to v.slot)
      "named" -> args("name" to v.slot, "state" to st)
      "call_contact" -> args("contact" to v.slot)
      "send_sms" -> args("contact" to v.slot, "message" to v.extra)
      "global_action" -> when { v.stream == "HOME" -> return LtCall("go_home", JsonObject()); v.stream == "RECENTS" -> return LtCall("recent_apps", JsonObject()); v.stream == "BACK" -> { val t = if (v.value in 1..5) v.value else 1; return LtCall("go_back", args("times" to t)) } ; else -> args("action" to v.stream) }
      "go_back" -> args("times" to v.value.coerceIn(1, 5))
      "get_time_date" -> args("what" to v.stream)
      "ui_scroll" -> args("direction" to if (v.stream == "BACK") "back" else "forward")
      "ui_tap" -> args("text" to v.slot, "long" to (v.extra == "long"))
      "ui_type" -> args("text" to v.extra)
      "set_a11y_service" -> args("name" to v.slot, "state" to st, "kind" to if (v.extra == "reader") "screen_reader" else null)
      "set_screen_reader" -> args("reader" to v.stream, "state" to st)
      "set_a11y_feature" -> args("feature" to v.stream, "state" to st)
      "run_rule" -> args("rule_name" to v.slot)
      else -> JsonObject()
    }
    // Unknown acts keep their name and get an empty argument object.
    return LtCall(v.act, a)
  }

  private fun args(vararg kv: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    for ((k, raw) in kv) {
      when {
        // Null values, and empty strings below, leave the key out entirely.
        raw == null -> {}
        raw is Int -> o.addProperty(k, raw)
        raw is Boolean -> o.addProperty(k, raw)
        else -> { val s = raw.toString(); if (s.isNotEmpty()) o.addProperty(k, s) }
      }
    }
    return o
  }
}
