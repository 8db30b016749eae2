/*
 * Text-change callback that discards its input, so typing changes no state.
 */
package com.privarix.app.ui.rule

internal object ActNameChange : (String) -> Unit {
    override fun invoke(_unused: String) = Unit
}
