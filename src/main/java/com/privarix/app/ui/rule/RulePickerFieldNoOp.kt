/*
 * Accepts any string and ignores it, serving as a do-nothing text-change callback.
 */
package com.privarix.app.ui.rule

object RulePickerFieldNoOp : Function1<String, Unit> {
    override fun invoke(value: String) {}
}
