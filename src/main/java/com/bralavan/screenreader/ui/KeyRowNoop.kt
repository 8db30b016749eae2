package com.bralavan.screenreader.ui

/** No-op action for the Gemini key row. */
internal object KeyRowNoop : Function0<Unit> {
    /**
     * The row only displays; tapping it does nothing.
     */
    override fun invoke() = Unit
}
