package com.privarix.app.lightning

/** Audio sink for sherpa: forwards each frame to [onSamples] and maps its result to 1 (true) or 0 (false). */
internal class SherpaSink(private val onSamples: (FloatArray) -> Boolean) : (FloatArray) -> Int {
    /**
     * The sink keeps no state; each call depends only on what onSamples returns for that frame.
     */
    override fun invoke(samples: FloatArray): Int = if (onSamples(samples)) 1 else 0
}
