/*
 * Adds one to keyTick on each call; past Int.MAX_VALUE it wraps to Int.MIN_VALUE, which still
 * changes the value.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Bumping the counter changes state so readers of keyTick recompose; its value itself carries no
 * meaning.
 */
private class KeyTickIncrement(private val keyTick: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        keyTick.value = keyTick.value + 1
    }
}
