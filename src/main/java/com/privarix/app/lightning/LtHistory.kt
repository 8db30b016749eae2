package com.privarix.app.lightning

import android.content.Context
import com.google.gson.Gson
import java.io.File

object LtHistory {
  /**
   * Caps the turns sent as prompt context; the saved file keeps every turn.
   */
  const val CONTEXT_MSGS = 30

  data class Msg(val you: Boolean, val text: String, val at: Long)

  data class Conv(
      val id: String,
      val source: String,
      val created: Long,
      var updated: Long,
      val msgs: MutableList<Msg> = mutableListOf(),
  ) {
    val title: String
      get() = titleOf(msgs)
  }

  const val DIR = "conversations"
  private val gson = Gson()

  fun dir(context: Context): File =
      File(context.applicationContext.filesDir, DIR).apply { mkdirs() }

  fun newId(time: Long = System.currentTimeMillis()): String =
      "$time-${(1000..9999).random()}"

  fun start(source: String): Conv {
    val now = System.currentTimeMillis()
    return Conv(newId(now), source, now, now)
  }

  // The first user message names the conversation; otherwise the first message.
  fun titleOf(msgs: List<Msg>): String {
    val raw = msgs.firstOrNull { it.you }?.text ?: msgs.firstOrNull()?.text ?: ""
    // Runs of whitespace, newlines included, collapse to one space so the title fits a single
    // line.
    val one = raw.replace(Regex("\\s+"), " ").trim()
    // Anything over 60 characters is cut to 57 plus an ellipsis; e.g. 100 characters become 57 +
    // "…" = 58.
    return if (one.length > 60) one.take(57).trimEnd() + "…" else one
  }

  // Recent turns only — bounded prompt size, but the file keeps everything.
  fun context(conv: Conv, you: String = "User", ai: String = "Assistant"): String =
      conv.msgs.takeLast(CONTEXT_MSGS).joinToString("\n") { m ->
        "${if (m.you) you else ai}: ${m.text.take(800)}"
      }

  fun add(context: Context, conv: Conv, you: Boolean, text: String) {
    val t = text.trim()
    // Blank or whitespace-only text is dropped, so no empty turn is stored or saved.
    if (t.isEmpty()) return
    conv.msgs += Msg(you, t, System.currentTimeMillis())
    conv.updated = System.currentTimeMillis()
    try { save(context, conv) } catch (_: Exception) {} // persistence failures never break the chat
  }

  @Synchronized
  fun save(context: Context, conv: Conv) {
    // A conversation with no messages is never written, so save on a fresh start leaves no file.
    if (conv.msgs.isEmpty()) return  // nothing said → no file
    val f = File(dir(context), "${conv.id}.json")
    val tmp = File(f.path + ".tmp")
    tmp.writeText(toJson(conv))
    // The .tmp file stays behind if renameTo returns false, and list skips it.
    tmp.renameTo(f) // write to a temp file first, then replace the real one
  }

  fun toJson(c: Conv): String = gson.toJson(c)

  fun fromJson(t: String): Conv? = try {
    val c = gson.fromJson(t, Conv::class.java) ?: null
    // Gson can leave msgs null despite the Kotlin type, so it is rebuilt as a mutable list; a
    // blank id counts as unreadable.
    if (c == null || c.id.isBlank()) null else c.copy(msgs = (c.msgs ?: listOf()).toMutableList())
  } catch (_: Exception) { null }

  @Synchronized
  fun load(context: Context, id: String): Conv? {
    val f = File(dir(context), "$id.json")
    return if (f.exists()) fromJson(f.readText()) else null
  }

  // Only finished .json files are listed; leftover .tmp files are skipped.
  @Synchronized
  fun list(context: Context): List<Conv> =
      dir(context).listFiles(HistoryFileFilter())
          ?.mapNotNull { fromJson(it.readText()) }
          ?.let(::sorted) ?: emptyList()

  @JvmStatic
  fun isHistoryFile(f: File): Boolean = f.name.endsWith(".json")

  // Most recently updated first.
  fun sorted(all: List<Conv>): List<Conv> = all.sortedByDescending { it.updated }

  @Synchronized
  fun delete(context: Context, id: String): Boolean =
      File(dir(context), "$id.json").delete()
}
