/*
 * A stateless singleton, so every field using it shares one instance.
 */
package com.privarix.app.ui.rule

/**
 * Does nothing with its input, so text entry in the app field leaves the state unchanged.
 */
internal object PickConditionAppFieldNoOp : (String) -> Unit {
    override fun invoke(it: String) {}
}
