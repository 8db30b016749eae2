package com.privarix.app.lightning

/**
 * One selectable reading voice: the engine, an optional voice id within it,
 * its display name, its language and alternative names.
 */
data class LtVoiceOpt(
    val engine: String,
    val voiceId: String?,
    val name: String,
    val lang: String,
    val aliases: List<String>,
)
