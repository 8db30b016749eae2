package com.privarix.app.ui.rule

import K.f1_2
import androidx.compose.runtime.Composable
import com.privarix.app.R
import m2.m_2
import V0.c_2

@Composable
private fun RemoveGroupIcon(g: Int) {
    // Label is one-based, so group index 0 is announced as group 1.
    f1_2.a(c_2.A(), m_2.u(R.string.remove_group, g + 1))
}
