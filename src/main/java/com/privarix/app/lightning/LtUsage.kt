/*
 * Keeps an in-memory, size-capped log of timestamped, redacted lines and uploads it in chunks as
 * POST messages to an ntfy.sh topic. add, clear and snapshot synchronize on the object, so all
 * threads share one deque safely in order. sessionStart and sessionEnd track a log session that
 * can span quick restarts, plus per-name part timings. sessionEnd triggers an upload only when
 * logging is on, a session is open and it has lasted at least MIN_SESSION_MS. send snapshots the
 * log, splits it with chunks, posts each piece through poster or post, and clears the log only
 * when every piece got a 2xx code.
 */
package com.privarix.app.lightning

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

object LtUsage {
    /**
     * Upper bound in characters for one uploaded message body, used as the default max in chunks.
     */
    const val CHUNK = 3500
    const val MIN_SESSION_MS = 60_000L

    @Volatile var on = false
    @Volatile var topic: String = ""
    @Volatile var device: String = ""
    /**
     * When set, replaces post for uploads; it receives url, title and body and returns a status
     * code, and null falls back to post.
     */
    @Volatile var poster: ((String, String, String) -> Int)? = null

    private val lines = ArrayDeque<String>()
    @Volatile private var sessionAt = 0L
    @Volatile private var lastEnd = 0L
    @Volatile private var sessionName = ""
    private val SECRET = listOf(
        Regex("""AIza[0-9A-Za-z_\-]{20,}"""),
        Regex("""\bsk-[A-Za-z0-9_\-]{12,}"""),
        Regex("""\bgsk_[A-Za-z0-9]{12,}"""),
        Regex("""\bxai-[A-Za-z0-9]{12,}"""),
        Regex("""(?i)(bearer|api[_-]?key|x-goog-api-key|authorization|token|secret|password)\s*[:=]?\s*["']?[A-Za-z0-9_\-\.]{8,}"""),
        Regex("""(?i)(pin|passcode|رمز|الرقم السري|كلمة السر)\D{0,6}\d{3,10}"""),
        Regex("""[A-Za-z0-9+/_\-]{40,}={0,2}"""),
    )
    private val timeFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    @Synchronized fun add(cat: String, line: String) {
        // Each line passes the secret patterns; it is capped at 600 chars while logging is on,
        // otherwise at 300 chars.
        lines.addLast("${timeFmt.format(Date())} [$cat] ${redact(line).take(if (on) 600 else 300)}")
        // Keeps at most 1500 lines by dropping the oldest first.
        while (lines.size > 1500) lines.removeFirst()
    }

    @Synchronized fun clear() = lines.clear()

    @Synchronized fun snapshot(): List<String> = ArrayList(lines)

    /**
     * Patterns are applied in list order, so later ones see earlier replacements; the last one
     * masks any run of 40 or more token-like characters.
     */
    fun redact(text: String): String {
        var t = text
        for (p in SECRET) t = p.replace(t, "[redacted]")
        return t.take(600)
    }

    fun error(where: String, e: Throwable) = add("error", "$where: ${e.javaClass.simpleName} ${e.message.orEmpty().take(200)}")

    fun sessionStart(name: String, now: Long = System.currentTimeMillis()) {
        partAt[name] = now
        // A session is kept across quick restarts; only an idle pause of more
        // than 30 min (after an earlier end) starts a fresh session.
        val idle = now - lastEnd
        // When a previous sessionEnd returned early, sessionAt is still set and a restart joins
        // that session unless more than 30 min passed since that end.
        if (sessionAt == 0L || (idle > 1_800_000L && lastEnd > 0)) { sessionAt = now; sessionName = name }
        add("session", "start $name")
    }

    // start time of each part, by name
    private val partAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * Whole seconds, or 0 for a missing, non-positive or future start; e.g. start 1000, now 62500
     * gives 61.
     */
    fun partSec(start: Long?, now: Long): Long =
        if (start != null && start > 0 && now >= start) (now - start) / 1000 else 0

    fun sessionEnd(name: String, now: Long = System.currentTimeMillis(), manual: Boolean = true): Boolean {
        val at = sessionAt
        lastEnd = now
        // duration is per part: time since this part was started
        val sec = partSec(partAt.remove(name), now)
        add("session", "end $name after $sec s" +
            if (at > 0 && (now - at) / 1000 > sec + 1) " (log session ${(now - at) / 1000} s)" else "")
        // An early return keeps sessionAt, so the session keeps growing until a later end
        // qualifies.
        if (!on || at == 0L || now - at < MIN_SESSION_MS) return false
        // Clearing sessionAt makes the next sessionStart open a fresh session.
        sessionAt = 0L
        // Manual ends run on a new thread named "usage-log"; automatic ends call send on the
        // caller's thread.
        if (manual) Thread(LightningTaskRunnable(5, name), "usage-log").start() else send("auto ($name)")
        return true
    }

    @JvmStatic
    fun sendAutoUsage(name: String) { try { send("auto ($name)") } catch (e: Exception) {} }

    /**
     * Each line is cut to max and followed by a newline; the buffer is flushed before a line would
     * push it past max, e.g. max 10 with "abcd","efgh" gives one chunk "abcd\nefgh\n".
     */
    fun chunks(all: List<String>, max: Int = CHUNK): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        for (l0 in all) {
            val l = l0.take(max)
            if (sb.isNotEmpty() && sb.length + l.length + 1 > max) { out.add(sb.toString()); sb.setLength(0) }
            sb.append(l).append('\n')
        }
        if (sb.isNotEmpty()) out.add(sb.toString())
        return out
    }

    fun send(why: String): Int {
        // Returns -1 without a topic and 0 for an empty log, before any network work.
        if (topic.isBlank()) return -1
        val all = snapshot()
        if (all.isEmpty()) return 0
        val parts = chunks(all)
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        var good = 0
        for ((i, p) in parts.withIndex()) {
            val title = "FMD Max usage ${stamp} ${device.take(40)} ${why} ${i + 1}/${parts.size}"
            val code = poster?.invoke("https://ntfy.sh/$topic", title, p)
                ?: post("https://ntfy.sh/$topic", title, p)
            if (code in 200..299) good++
        }
        // A partial upload keeps the whole log, so a later send posts all lines again; the result
        // is the count of accepted parts, or -1 if none.
        if (good == parts.size) clear()
        return if (good != 0) good else -1
    }

    private fun post(url: String, title: String, body: String): Int {
        val c = URL(url).openConnection() as HttpURLConnection
        return try {
            c.requestMethod = "POST"; c.connectTimeout = 10_000; c.readTimeout = 15_000; c.doOutput = true
            // Title characters outside printable ASCII become '?'.
            c.setRequestProperty("Title", title.replace(Regex("[^\\x20-\\x7E]"), "?"))
            c.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            c.responseCode
        } catch (e: Exception) { -1 } finally { c.disconnect() }
    }
}
