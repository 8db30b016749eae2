package com.privarix.app.lightning.chat

// Class-scope Boolean callback. Deliberately a no-op. No capture.
internal object IgnoreFlag : (Boolean) -> Unit {
    /**
     * Used where a Boolean callback is required but the value is not needed.
     */
    override fun invoke(v: Boolean) { }
}
