// Stand-in for the reader's text recognition engine, which is not in the project's sources: it
// runs Debian's `tesseract` command (package tesseract-ocr) on a PNG of the bitmap and reads its
// TSV output back as lines with boxes. Compiled with the app from stubs/ocr (app/pom.xml) and
// registered in stubs/ocr/META-INF/services.
package com.bralavan.screenreader.service

import android.graphics.Bitmap
import java.io.File
import java.util.concurrent.TimeUnit

class TesseractRecognizer : TextRecognizer {

    override fun recognize(bitmap: Bitmap, lang: String): List<RecognizeScreenHit> {
        val png = File.createTempFile("fsr_ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val p = ProcessBuilder("tesseract", png.path, "stdout", "-l", langs(lang), "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = p.inputStream.bufferedReader().readText()
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly()
            return parse(tsv)
        } finally {
            png.delete()
        }
    }

    /** "ar" asks for Arabic and English where the Arabic data is installed; otherwise English. */
    private fun langs(lang: String): String {
        val ara = lang.startsWith("ar") && File("/usr/share/tesseract-ocr/5/tessdata/ara.traineddata").exists()
        return if (ara) "ara+eng" else "eng"
    }

    /** Words (level 5) joined into their lines; a line's box is the union of its words' boxes. */
    private fun parse(tsv: String): List<RecognizeScreenHit> {
        val lines = LinkedHashMap<String, MutableList<List<String>>>()
        for (row in tsv.lineSequence().drop(1)) {
            val f = row.split('\t')
            if (f.size < 12 || f[0] != "5" || f[11].isBlank()) continue
            lines.getOrPut("${f[2]}.${f[3]}.${f[4]}") { mutableListOf() }.add(f)
        }
        return lines.values.map { words ->
            val b = intArrayOf(Int.MAX_VALUE, Int.MAX_VALUE, 0, 0)
            for (w in words) {
                val l = w[6].toInt(); val t = w[7].toInt()
                b[0] = minOf(b[0], l); b[1] = minOf(b[1], t)
                b[2] = maxOf(b[2], l + w[8].toInt()); b[3] = maxOf(b[3], t + w[9].toInt())
            }
            val conf = words.map { it[10].toFloatOrNull() ?: 0f }.average().toInt()
            RecognizeScreenHit(b, words.joinToString(" ") { it[11].trim() }, conf)
        }
    }
}
