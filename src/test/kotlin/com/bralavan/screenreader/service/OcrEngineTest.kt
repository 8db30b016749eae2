/*
 * Draws black text on a white bitmap, runs OcrEngine.recognize with "en" and checks the returned
 * line text and its box; the test is skipped, not failed, when no tesseract binary is installed.
 */
package com.bralavan.screenreader.service

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A screenshot's text through the recogniser Ocr hands its shots to (the tesseract stand-in). */
@RunWith(RobolectricTestRunner::class)
class OcrEngineTest {
    @Test
    fun drawnTextComesBackAsALineWithItsBox() {
        assumeTrue(File("/usr/bin/tesseract").exists())
        val bmp = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawColor(Color.WHITE)
            drawText("Hello 42", 100f, 180f, Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true })
        }
        assertTrue(OcrEngine.available)
        val lines = OcrEngine.recognize(bmp, "en")!!
        assertEquals(listOf("Hello 42"), lines.map { it.text })
        // b is read as left, top, right, bottom: 64 px text starting at x 100 ends past 300, and
        // its top lies 40 to 70 px above the baseline.
        val b = lines[0].b
        // The box lies around the drawn baseline at (100, 180).
        assertTrue(b.contentToString(), b[0] in 80..120 && b[1] in 110..140 && b[3] in 170..200 && b[2] > 300)
    }
}
