package com.privarix.app.lightning

/** Sort key for parsed Cartesia voices: lower-cased voice name. */
private object LtTtsParseCartesiaNameKey : (LtTts.Voice) -> Comparable<*> { override fun invoke(p1: LtTts.Voice) = p1.name.lowercase() }
