package com.privarix.app.ui.tools

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.data.model.Variable

/** Contextual label for an edit button on a variable row. */
internal class VariableEditLabel(private val variable: Variable) {
    @Composable
    fun Content() {
        // The variable name is included so screen readers announce which row the edit button
        // affects.
        Text(stringResource(R.string.edit_named, variable.name))
    }
}
