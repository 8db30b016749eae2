package com.privarix.app.ui.rule

import K.d4

import Z.b_2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.c_2
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.privarix.app.R
import com.privarix.app.data.model.ConditionType

import y.T_2
import y.i_2

/**
 * Label for one condition type, with a second line under it when the type is limited.
 */
class PickConditionLabelContent(private val type: ConditionType) : @Composable T_2.() -> Unit {
    @Composable
    override fun invoke(scope: T_2) {
        Column(modifier = c_2.a, verticalArrangement = i_2.c, horizontalAlignment = b_2.s) {
            Text(text = stringResource(type.labelRes))
            // The extra note is shown only for limited types, in a separate style.
            if (type.limited) {
                Text(
                    text = stringResource(R.string.condition_limited),
                    style = d4.a.current.o,
                )
            }
        }
    }
}
