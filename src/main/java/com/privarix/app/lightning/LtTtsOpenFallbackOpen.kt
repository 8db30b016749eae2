package com.privarix.app.lightning

/** Opener used by openWithFallback: opens the request with the default settings. */
private object LtTtsOpenFallbackOpen : (LtTts.Req) -> LtTts.Audio { override fun invoke(p1: LtTts.Req) = LtTts.open(p1) }
