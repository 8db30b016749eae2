/*
 * Passes "ai" to the supplied navigation callback whenever it is invoked.
 */
package com.privarix.app.ui.home

internal class AiAction(
    private val go: (String) -> Unit
) : () -> Unit {
    override fun invoke() = go("ai")
}
