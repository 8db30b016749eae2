/*
 * Holds one evaluated DeviceCondition result, with label and current text built later from a
 * Context.
 */
package com.privarix.app.util

import android.content.Context
import com.privarix.app.data.model.DeviceCondition

data class ConditionCheck(
    val condition: DeviceCondition?,
    val label: (Context) -> String,
    val met: Boolean,
    val current: (Context) -> String,
    val unknown: Boolean = false,
)
