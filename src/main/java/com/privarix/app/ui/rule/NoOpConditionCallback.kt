/*
 * Condition callback that ignores both the condition and its index.
 */
package com.privarix.app.ui.rule

import com.privarix.app.data.model.DeviceCondition

internal object NoOpConditionCallback : (DeviceCondition, Int) -> Unit {
    override operator fun invoke(cond: DeviceCondition, idx: Int) { }
}
