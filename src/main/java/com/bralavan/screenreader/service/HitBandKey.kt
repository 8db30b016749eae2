package com.bralavan.screenreader.service

/**
 * Band an OCR hit by its vertical center (so items on one visual row share a
 * band) — used as a sort key.
 */
internal class HitBandKey(private val band: Int) : (RecognizeScreenHit) -> Comparable<*> {
    /**
     * Integer division buckets the vertical center, e.g. center 95 with band 20 falls in band 4.
     */
    override fun invoke(it: RecognizeScreenHit) = (it.b[1] + it.b[3]) / 2 / band
}
