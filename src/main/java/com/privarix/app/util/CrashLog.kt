package com.privarix.app.util

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persists only the last crash line and the last error line in shared preferences.
 */
object CrashLog {
    private const val PREFS = "fmd_crash"

    @Volatile
    private var installed = false

    /** Installs the process-wide handler; idempotent, keeps the original handler. */
    fun install(c: Context) {
        // Checking the flag and setting it are separate steps, so two concurrent first calls could
        // both install the handler.
        if (installed) return
        installed = true
        val appContext = c.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString("crash", line(thread.name, throwable))
                    .commit()
            } catch (_: Throwable) {
                // never mask the original crash
            }
            // Handing on to the previous handler keeps the platform's normal crash behaviour.
            // Without it the process would hang instead of terminating.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /**
     * This clears both the crash entry and the error entry.
     */
    fun clear(c: Context) {
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    fun lastCrash(c: Context): String? =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("crash", null)

    fun lastError(c: Context): String? =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("error", null)

    /**
     * Stores the scrubbed one-liner, at most 300 characters, as the last error.
     */
    fun note(
        c: Context,
        line: String,
    ) {
        try {
            c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("error", scrub(line).take(300))
                .apply()
        } catch (_: Throwable) {
        }
    }

    fun record(
        c: Context,
        where: String,
        e: Throwable,
    ) {
        // Logcat receives the full throwable. Only the scrubbed one-liner is persisted.
        Log.w("FMD", "error in $where", e)
        try {
            c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("error", line(where, e))
                .apply()
        } catch (_: Throwable) {
            // recording must never mask an error path
        }
    }

    /** "<time> · <where> · <ErrorClass>: <scrubbed message> @ <first app frame>". */
    fun line(
        where: String,
        e: Throwable,
    ): String {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        // The root cause supplies the class and message. Its frames are searched after the outer
        // exception's own frames.
        val root = generateSequence(e) { it.cause }.last()
        val stack = e.stackTrace + root.stackTrace
        val frame = stack.firstOrNull { it.className.startsWith("com.privarix") }
        val msg = scrub(root.message ?: e.message ?: "").take(140)
        val cls = root.javaClass.simpleName
        val msgPart = if (msg.isBlank()) "" else ": $msg"
        // Only the simple class name is kept, e.g. "com.privarix.app.Foo" becomes "Foo".
        // The " @ …" part is left out when no app frame exists.
        val loc = frame?.let { " @ ${it.className.substringAfterLast('.', it.className)}.${it.methodName}:${it.lineNumber}" }
            ?: ""
        return "$time · $where · $cls$msgPart$loc"
    }

    /** Runs of 20+ token characters that contain a digit collapse to '…'. */
    fun scrub(s: String): String {
        return s.replace(Regex("[A-Za-z0-9._\\-]{20,}")) {
            // A long run made only of letters survives; for example "abcdefghijklmnopqrstuv" stays
            // as it is. A run of 20 or more characters that contains a digit becomes "…".
            if (it.value.any(Char::isDigit)) "…" else it.value
        }
    }
}
