/*
 * No-op text change handler for fields that are read-only.
 */
package com.privarix.app.ui.rule

internal object EmptyTextLambda : (String) -> Unit {
    override fun invoke(text: String) = Unit
}
