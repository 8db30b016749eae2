package com.privarix.app.lightning

/** Sort key for the Cartesia voice list: voices whose language matches come first. */
private object LtTtsCartesiaVoicesLangKey : (LtTts.Voice) -> Comparable<*> { override fun invoke(p1: LtTts.Voice) = p1.lang != "" }
