package com.privarix.app.ui.rule

/**
 * Does nothing with its input, so text entry in the app field leaves the state unchanged.
 */
internal object EditRuleScreenKt_PickConditionDialog_4_1_2_1 : (String) -> Unit {
    override fun invoke(it: String) {}
}
