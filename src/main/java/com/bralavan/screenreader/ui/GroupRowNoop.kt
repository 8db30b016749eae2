package com.bralavan.screenreader.ui

/** No-op action for the gesture-group view. */
internal object GroupRowNoop : Function0<Unit> {
    /**
     * The view only displays; tapping a row does nothing.
     */
    override fun invoke() = Unit
}
