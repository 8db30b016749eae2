/*
 * Draws a settings row with a label that fills the width and a switch at its end, at least 48 dp
 * tall. The caller owns the checked state: a tap anywhere on the row calls onCheckedChange with
 * the flipped value, and the switch only shows the state.
 */
package com.privarix.app.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * A label with a switch; the whole row toggles, so screen readers read label and state as one
 * control.
 */
@Composable
fun SwitchRow(
    label: String,
    checked: Boolean,
    testTag: String = "",
    onCheckedChange: (Boolean) -> Unit,
) {
    // Row-level toggleable with Role.Switch makes the row one click and accessibility target that
    // passes !checked to onCheckedChange.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag(testTag)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        // With a null onCheckedChange the switch takes no input of its own, so a tap on it is not
        // handled a second time.
        Switch(checked = checked, onCheckedChange = null)
    }
}
