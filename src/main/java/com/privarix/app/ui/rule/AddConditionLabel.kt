package com.privarix.app.ui.rule

import K.a4
import K.f1_2
import androidx.compose.runtime.Composable
import com.privarix.app.R
import c2.n_2
import m2.m_2
import y.T_2

@Composable
private fun T_2.AddConditionLabel(groupCount: Int, g: Int) {
    f1_2.a(n_2.C(), null)
    // The group number appears only with several groups; index 0 shows as group 1.
    a4.b(
        if (groupCount > 1) m_2.u(R.string.add_condition_to_group, g + 1)
        else m_2.v(R.string.add_condition)
    )
}
