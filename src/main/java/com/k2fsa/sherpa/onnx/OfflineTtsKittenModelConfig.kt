/*
 * Groups four mutable string settings with a float length scale defaulting to 1.0.
 */
package com.k2fsa.sherpa.onnx

data class OfflineTtsKittenModelConfig(
    var model: String = "",
    var voices: String = "",
    var tokens: String = "",
    var dataDir: String = "",
    var lengthScale: Float = 1.0f,
)
