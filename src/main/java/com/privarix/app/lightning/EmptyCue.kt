package com.privarix.app.lightning

/** Default cue text: always an empty string. */
object EmptyCue : () -> String {
    /**
     * Callers get a fresh empty string on each call, never null.
     */
    override fun invoke(): String = ""
}
