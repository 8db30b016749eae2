/*
 * Wraps EditRuleViewModel.setTriggerConfig as a (TriggerConfig) -> Unit callback that forwards
 * each config unchanged to the view model.
 */
package com.privarix.app.ui.rule

import com.privarix.app.data.model.TriggerConfig

private class SetTriggerConfigAction(
    private val receiver: EditRuleViewModel,
) : (TriggerConfig) -> Unit {
    override fun invoke(config: TriggerConfig) {
        receiver.setTriggerConfig(config)
    }
}
