/*
 * Collects timestamped lines for one assistant session in memory, starting from reset. mark
 * appends each step as milliseconds since the start. text joins the lines with the microphone peak
 * and the model timing, and postRemote writes that text to a private file, which load reads back.
 * The text is then posted to a remote topic if the setting allows. The methods that touch the line
 * list or the start time are synchronized, so marks from different threads do not interleave.
 */
package com.privarix.app.roles.assist

import android.content.Context
import com.privarix.app.util.DevLogSend
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Timeline of one assistant session (assist gesture, listening, the model's reply): each step with
 * the milliseconds since [reset]. The last session is kept in a file for "last assist log", and is
 * posted to the developer's ntfy topic when the assistant's remote log is on.
 */
object AssistLog {
    private const val FILE = "assist-last.log"
    private val lines = ArrayList<String>()
    /**
     * Every mark is measured from this value, so reset must run before a session's first mark.
     */
    @Volatile private var startedAt = System.currentTimeMillis()

    /** Loudest microphone level of this listen in dB; negative until the first level. */
    @Volatile var rms = -1.0
    /** Model time: a negative start stamp while waiting, the duration once the reply came. */
    @Volatile var llmMs = 0L
    @Volatile var llmOk = false

    @Synchronized
    fun reset() {
        lines.clear()
        startedAt = System.currentTimeMillis()
        rms = -1.0
        llmMs = 0L
        llmOk = false
        // The first line carries the wall-clock start; the later lines carry only offsets.
        lines += "start " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(startedAt))
    }

    @Synchronized
    fun mark(step: String) {
        // Each step is written in the form "+340ms listening", relative to startedAt.
        lines += "+${System.currentTimeMillis() - startedAt}ms $step"
    }

    fun fail(what: String) = mark("FAIL $what")

    fun setRecognizerPkg(pkg: String) = mark("recognizer=$pkg")

    /** Length of the partial text heard so far. */
    fun audioHint(chars: Int) = mark("heard_chars=$chars")

    /** A SpeechRecognizer error code. */
    fun noteError(code: Int) = mark("stt_error=$code")

    @Synchronized
    private fun text(): String = buildString {
        lines.forEach { append(it).append('\n') }
        if (rms >= 0) append("rms_max=%.1f\n".format(Locale.US, rms))
        // A negative llmMs means the model is still waiting, so no line is added.
        if (llmMs > 0) append("llm_ms=$llmMs ok=$llmOk\n")
    }

    /** The last session saved by [postRemote], or "" when there is none. */
    fun load(c: Context): String = try {
        File(c.filesDir, FILE).takeIf { it.exists() }?.readText() ?: ""
    } catch (_: Exception) { "" }

    /** Saves the session and, when the remote log is on, posts it with [why] as its title. Blocks. */
    fun postRemote(c: Context, why: String) {
        val body = text()
        // The file is saved before the setting is checked, so the last-log view works even with
        // remote posting off.
        try { File(c.filesDir, FILE).writeText(body) } catch (_: Exception) { }
        // The setting defaults to on when it was never stored.
        val on = c.getSharedPreferences("fmd_lightning", Context.MODE_PRIVATE).getBoolean("assist_remote_log68", true)
        if (!on) return
        val topic = DevLogSend.topic() ?: return
        val conn = URL("https://ntfy.sh/$topic").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"; conn.connectTimeout = 10000; conn.readTimeout = 15000
            conn.doOutput = true
            // Header values take printable ASCII only, so every other character is replaced by
            // "?".
            conn.setRequestProperty("Title", "assist $why".replace("[^\\x20-\\x7E]".toRegex(), "?"))
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            conn.outputStream.use { it.write(body.lines().joinToString("\n") { DevLogSend.scrub(it) }.toByteArray(Charsets.UTF_8)) }
            // Reading the response code makes the connection send the request and wait for the
            // reply. Any failure is dropped silently.
            conn.responseCode
        } catch (_: Exception) {
        } finally { conn.disconnect() }
    }

    fun postRemoteAsync(c: Context, why: String) {
        val app = c.applicationContext
        // Uses the application context so the background thread does not keep the calling activity
        // alive.
        Thread { postRemote(app, why) }.start()
    }
}
