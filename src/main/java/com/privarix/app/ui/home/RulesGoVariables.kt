/*
 * Navigation callback that passes the fixed route "variables" to go.
 */
package com.privarix.app.ui.home

internal class RulesGoVariables(private val go: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        go("variables")
    }
}
