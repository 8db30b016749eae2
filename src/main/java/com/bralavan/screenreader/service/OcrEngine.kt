/*
 * Finds a text recogniser at run time through ServiceLoader and forwards Ocr's bitmaps to it.
 */
package com.bralavan.screenreader.service

import android.graphics.Bitmap
import java.util.ServiceLoader

/**
 * A text recogniser: the lines of text in a bitmap, each with its box (left, top, right, bottom in
 * the bitmap's pixels) and a confidence of 0 to 100.
 */
interface TextRecognizer {
    fun recognize(bitmap: Bitmap, lang: String): List<RecognizeScreenHit>
}

/**
 * The recogniser Ocr hands its screenshots to. The engine is not part of the app's sources: the
 * first one registered as a [TextRecognizer] service (META-INF/services) is used.
 */
object OcrEngine {
    /**
     * Looked up once on first use; a failed lookup or a missing registration stays null, so
     * recognize returns null from then on.
     */
    private val engine: TextRecognizer? by lazy {
        try { ServiceLoader.load(TextRecognizer::class.java, TextRecognizer::class.java.classLoader).firstOrNull() }
        catch (_: Throwable) { null }
    }

    val available get() = engine != null

    /** The lines found in [bitmap], or null when no recogniser is installed. */
    fun recognize(bitmap: Bitmap, lang: String): List<RecognizeScreenHit>? = engine?.recognize(bitmap, lang)
}
