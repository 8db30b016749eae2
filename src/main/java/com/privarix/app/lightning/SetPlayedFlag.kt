/*
 * Callback that sets a shared boolean reference to true when invoked.
 */
package com.privarix.app.lightning

import kotlin.jvm.internal.Ref

private class SetPlayedFlag(private val played: Ref.BooleanRef) : () -> Unit {
    override fun invoke() {
        played.element = true
    }
}
