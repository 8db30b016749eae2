/*
 * Sort key that orders OCR hits by their left edge.
 */
package com.bralavan.screenreader.service

internal object HitLeftKey : (RecognizeScreenHit) -> Comparable<*> {
    override fun invoke(it: RecognizeScreenHit) = it.b[0]
}
