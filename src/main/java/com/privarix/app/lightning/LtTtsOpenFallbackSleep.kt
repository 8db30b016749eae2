package com.privarix.app.lightning

/** Delay used by openWithFallback. */
private object LtTtsOpenFallbackSleep : (Long) -> Unit { override fun invoke(p1: Long) = Thread.sleep(p1) }
