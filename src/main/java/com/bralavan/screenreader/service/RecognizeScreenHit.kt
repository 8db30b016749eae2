/*
 * One OCR result: a box, its recognized text, a confidence and a button flag.
 */
package com.bralavan.screenreader.service

data class RecognizeScreenHit(
    /**
     * Left, top, right, bottom.
     */
    val b: IntArray,
    val text: String,
    val conf: Int,
    val button: Boolean = false,
) {
    override fun toString() = "Hit(b=${b.contentToString()}, text=$text, conf=$conf, button=$button)"
}
