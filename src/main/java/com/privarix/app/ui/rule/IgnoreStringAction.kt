/*
 * A (String) -> Unit callback that drops every string it receives and does nothing.
 */
package com.privarix.app.ui.rule

private object IgnoreStringAction : (String) -> Unit {
    override fun invoke(v: String) {
    }
}
