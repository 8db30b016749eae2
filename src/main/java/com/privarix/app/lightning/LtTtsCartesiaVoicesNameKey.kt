package com.privarix.app.lightning

/** Sort key for the Cartesia voice list: lower-cased voice name. */
private object LtTtsCartesiaVoicesNameKey : (LtTts.Voice) -> Comparable<*> { override fun invoke(p1: LtTts.Voice) = p1.name.lowercase() }
