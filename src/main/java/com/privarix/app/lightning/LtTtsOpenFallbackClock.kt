package com.privarix.app.lightning

/** Clock used by openWithFallback, in milliseconds. */
private object LtTtsOpenFallbackClock : () -> Long { override fun invoke() = System.currentTimeMillis() }
