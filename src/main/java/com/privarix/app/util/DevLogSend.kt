package com.privarix.app.util

import android.content.Context
import android.os.Build
import com.privarix.app.lightning.LtUsage
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// One-tap diagnostic report to the developer's ntfy topic. Collects
// device/system info + this app's system-log tail + the usage lines supplied
// by the caller, scrubs secrets/personal data before anything leaves, then
// posts straight from the device.
//
// • Every line is REDACTED before send (API keys, bearer tokens,
//   passwords/PINs, emails, phones, and free text inside quotes).
// • A failed chunk is only not counted; the result tells how many were accepted.
object DevLogSend {

    /** The developer's ntfy topic; null on any error. */
    fun topic(): String? = runCatching {
        "YOUR_NTFY_TOPIC"
    }.getOrNull()

    // ntfy's base URL.
    private const val NTFY = "https://ntfy.sh"
    /** Optional replacement for the real HTTP POST: gets {url}, {title} and the
     *  {payload} chunk and returns the HTTP status. When null, the real ntfy
     *  POST is used. */
    @Volatile var poster: ((url: String, title: String, payload: String) -> Int)? = null

    // Cap the usage part so a runaway/chatty log can't build a huge report.
    const val MAX_LINES = 1200

    // Optional gate: when it returns true for the context, send() stops with
    // Result.Privacy. Unset, or throwing, means the report may be sent.
    @Volatile var privacy: ((Context) -> Boolean)? = null
    /** Usage lines the CALLER owns. Declared as a provider so send takes one
     *  argument. May return null or an empty list when there is nothing. */
    @Volatile
    var extra: (() -> List<String>)? = null

    // ── HARD SCRUB. Patterns are deliberately broad: a false
    // positive just redacts a token; a miss could leak a key/credential.
    private val SECRET = listOf(
        // a LONG Google-shaped key — redact whole
        Regex("""AIza[0-9A-Za-z_\-]{20,}"""),
        Regex("""\bsk-[A-Za-z0-9_\-]{12,}"""),
        Regex("""\bgsk_[A-Za-z0-9]{12,}"""),
        Regex("""\bxai-[A-Za-z0-9]{12,}"""),
        // key=value style values after an auth-ish keyword
        Regex("""(?i)(bearer|api[_-]?key|x-goog-api-key|authorization|token|secret|password)\s*[:=]?\s*["']?[A-Za-z0-9_\-\.]{8,}"""),
        // a keyword followed (same line) by a PIN-ish number, en/ar
        Regex("""(?i)(pin|passcode|رمز|الرقم السري|كلمة السر)\D{0,6}\d{3,10}"""),
        // long opaque base64-ish runs
        Regex("""[A-Za-z0-9+/_\-]{40,}={0,2}"""),
        // emails
        Regex("""[A-Za-z0-9._%+\-]+@[A-Za-z0-9.\-]+\.[A-Za-z]{2,}"""),
        // phone numbers
        Regex("""\+\d{8,15}\b|\b0\d{8,11}\b|\b\d{10,15}\b"""),
    )
    // Free text inside quotes is redacted outright.
    private val QUOTED = listOf(
        Regex("\"[^\"]{3,}\""), Regex("«[^»]{3,}»"), Regex("“[^”]{3,}”"),
    )

    /** Chunk payload lines into messages ≤ CHUNK chars, never splitting a line
     *  (a line longer than CHUNK is hard-truncated so it can't block the send). */
    fun chunks(all: List<String>, chunk: Int = CHUNK): List<String> {
        // Each chunk ends with a newline per line. With chunk 3500 and 3000 chars buffered, a
        // 600-char line gives 3000+600+1 > 3500, so the buffer is flushed first.
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        for (raw in all) {
            val ln = raw.take(chunk)                                  // never exceed the ceiling
            if (cur.isNotEmpty() && cur.length + raw.length + 1 > chunk) {
                out += cur.toString(); cur.setLength(0)
            }
            cur.append(ln).append('\n')
        }
        // The last partial buffer is kept. Empty input gives an empty list, so send() posts
        // nothing and reports Failed.
        if (cur.isNotEmpty()) out += cur.toString()
        return out
    }

    /** Build the report: diagnostics + usage lines + own system-log tail,
     *  hard-scrubbed line-by-line. */
    fun collect(c: Context): List<String> {
        app = c.applicationContext
        val h = mutableListOf<String>()
        // longVersionCode needs API 28, so older devices report 0. Any lookup failure shows "?"
        // instead of aborting the report.
        val pm = try {
            val info = c.packageManager.getPackageInfo(c.packageName, 0)
            "${info.versionName} (${if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else 0L})"
        } catch (_: Exception) { "?" }
        h += "== app ${c.packageName} $pm"
        h += "== device ${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
        h += "== battery"
        h += PowerAudit.lines(c)

        // A throwing provider is treated like an empty one, and the usage section is left out.
        val extraLines = try { extra?.invoke() } catch (_: Throwable) { null }
        if (!extraLines.isNullOrEmpty()) {
            h += "== usage"
            // Keeps the most recent MAX_LINES lines, not the oldest.
            h += extraLines.takeLast(MAX_LINES)
        }
        h += "== system log (this app)"
        h += ownLog()
        // Every line is scrubbed and length-capped before it can leave.
        return h.map { scrub(it) }
    }

    private fun ownLog(): List<String> = try {
        // "-d" dumps and exits, so readLines() ends. "--pid" limits output to this process's own
        // log lines.
        val p = ProcessBuilder("logcat", "-d", "-v", "time", "-t", "800", "--pid=${android.os.Process.myPid()}")
            .redirectErrorStream(true).start()
        val l = p.inputStream.bufferedReader().readLines(); p.destroy()
        // If logcat can't be run, a single placeholder line keeps the section present.
        l.takeLast(800)
    } catch (t: Throwable) { listOf("(system log not readable)") }

    private fun post(url: String, title: String, body: String): Int {
        val conn = (URL(url).openConnection() as HttpURLConnection)
        return try {
            conn.requestMethod = "POST"; conn.connectTimeout = 10000; conn.readTimeout = 15000
            conn.doOutput = true
            // Header values are kept to printable ASCII; non-ASCII is replaced in the title header only.
            conn.setRequestProperty("Title", title.replace("[^\\x20-\\x7E]".toRegex(), "?"))
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            conn.responseCode
        } catch (_: Exception) { -1 } finally { conn.disconnect() }
    }

    /** Hard redaction: credential/personal patterns become "[redacted]",
     *  quoted free text becomes "[text]", and the line is capped at 600 chars. */
    fun scrub(s: String): String {
        var out = s
        // Secrets are replaced before quoted text, so a key inside quotes is redacted whatever the
        // quote rule then does.
        for (r in SECRET) out = r.replace(out, "[redacted]")
        for (r in QUOTED) out = r.replace(out, "[text]")
        // The cap comes after redaction, so patterns are matched on the full line before it is
        // cut.
        return out.take(600)
    }

    /** Collects, chunks and posts the report; Sent carries the number of
     *  chunks accepted with a 2xx status. */
    fun send(c: Context): Result {
        // A throwing gate counts as "not private", so the report still goes out.
        if (try { privacy?.invoke(c) == true } catch (_: Throwable) { false }) return Result.Privacy
        val topic = topic()
        if (topic.isNullOrBlank()) return Result.NoTopic
        val chunks = collect(c).let { chunks(it) }
        val total = chunks.size
        // One timestamp for all chunks, so parts of one report share a title prefix.
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val appName = try {
            c.applicationInfo.loadLabel(c.packageManager).toString()
        } catch (_: Exception) { c.packageName }
        val model = Build.MODEL
        var ok = 0
        chunks.forEachIndexed { i, chunk ->
            val t = "$appName log $ts ${model.take(30)} ${i + 1}/$total"
            val payload = chunk
            // When a poster is set, its status is used and no network request is made.
            val code = poster?.invoke("$NTFY/$topic", t, payload)
                ?: post("$NTFY/$topic", t, payload)   // real ntfy POST unless a poster is set
            // Only 2xx counts. A failed chunk is not retried and the loop carries on.
            if (code in 200..299) ok++
        }
        // Any accepted chunk gives Sent, even if others failed. Compare n with the chunk count to
        // spot partial delivery.
        return if (ok == 0) Result.Failed else Result.Sent(ok)
    }

    // Context-bound facts for the usage log, set at app start: the engine/key-source state and the
    // privacy-relevant settings, each as a JSON object.
    @Volatile private var extraInfo: ((Context) -> String)? = null
    @Volatile private var privacyInfo: ((Context) -> String)? = null
    // The application context, kept by the first report collected (collect).
    @Volatile private var app: Context? = null

    fun setExtra(provider: (Context) -> String) { extraInfo = provider }

    // Not the setter of [privacy] (that gate answers yes/no); this one describes the settings.
    @JvmName("setPrivacyInfo")
    fun setPrivacy(provider: (Context) -> String) { privacyInfo = provider }

    /**
     * Sends the usage log (LtUsage) on a worker thread, headed by the extra and privacy facts, and
     * reports whether any part was accepted. The usage log is off unless the user turned it on:
     * then nothing is sent and the result is false.
     */
    fun sendUsageLog(done: (Boolean) -> Unit) {
        Thread({
            val ok = try {
                if (!LtUsage.on) false else {
                    app?.let { c ->
                        extraInfo?.let { f -> runCatching { LtUsage.add("extra", f(c)) } }
                        privacyInfo?.let { f -> runCatching { LtUsage.add("privacy", f(c)) } }
                    }
                    LtUsage.send("manual") > 0
                }
            } catch (_: Throwable) { false }
            done(ok)
        }, "usage-log-send").start()
    }

    sealed class Result {
        data class Sent(val n: Int) : Result()
        object NoTopic : Result(); object Privacy : Result(); object Failed : Result()
    }

    /**
     * Budget per message body. Lines over it are truncated in chunks().
     */
    const val CHUNK = 3500   // < ntfy's ~4 KB body cap, leaves header headroom
}
