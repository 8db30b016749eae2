package com.privarix.app.lightning

/** No-op callback passed when the player starts. */
object NoOpStartB : () -> Unit {
    /**
     * Returns Unit straight away and keeps no state, so reuse is harmless.
     */
    override fun invoke() = Unit
}
