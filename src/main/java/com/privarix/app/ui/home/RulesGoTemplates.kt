/*
 * Navigation callback that passes the fixed route "templates" to go.
 */
package com.privarix.app.ui.home

internal class RulesGoTemplates(private val go: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        go("templates")
    }
}
