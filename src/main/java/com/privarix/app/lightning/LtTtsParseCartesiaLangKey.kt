package com.privarix.app.lightning

/** Sort key for parsed Cartesia voices: voices whose language matches come first. */
private object LtTtsParseCartesiaLangKey : (LtTts.Voice) -> Comparable<*> { override fun invoke(p1: LtTts.Voice) = p1.lang != "" }
