/*
 * Long-press handler that runs onLongPress, then returns true to its caller.
 */
package com.privarix.app.ui.home

internal class RuleNameRowLongPress(private val onLongPress: () -> Unit) : () -> Boolean {
    override fun invoke(): Boolean {
        onLongPress.invoke()
        return true
    }
}
