package com.privarix.app.ui.rule

import K.f1_2
import androidx.compose.runtime.Composable
import android.content.Context
import com.privarix.app.R
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.util.conditionLabel
import m2.m_2
import V0.c_2

@Composable
private fun DeleteConditionIcon(cond: DeviceCondition, ctx: Context) {
    // Description embeds the condition's label, which conditionLabel derives from the condition
    // and then resolves against ctx.
    f1_2.a(
        c_2.A(),
        m_2.u(
            R.string.delete_named,
            *arrayOf(conditionLabel(cond)(ctx))
        )
    )
}
