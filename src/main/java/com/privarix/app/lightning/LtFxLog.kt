package com.privarix.app.lightning

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Why each effect was played or held back, appended to [file] (kept to its last 400 lines). */
object LtFxLog {
    @Volatile var file: File? = null

    @Synchronized
    fun add(line: String) {
        val f = file ?: return
        try {
            val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
            f.appendText("$ts $line\n")
            if (f.length() > 64_000) f.writeText(f.readLines().takeLast(400).joinToString("\n", postfix = "\n"))
        } catch (_: Exception) { }
    }
}
