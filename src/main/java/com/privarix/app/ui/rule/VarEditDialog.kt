package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable

/**
 * Adds ([initial] null) or edits a variable: name, type and value. Save is offered only while the
 * name is valid and the value fits the type; the saved value is the coerced one.
 */
@Composable
fun VarEditDialog(initial: Variable?, onDismiss: () -> Unit, onSave: (Variable) -> Unit) {
    val name = remember { mutableStateOf(initial?.name ?: "") }
    val type = remember { mutableStateOf(initial?.type ?: VarType.TEXT) }
    val value = remember { mutableStateOf(initial?.value ?: "") }
    val bad = name.value.isNotEmpty() && !Variable.validName(name.value)
    val coerced = Variable.coerce(type.value, value.value)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = VarEditDialogSave(onSave, coerced, name, type),
                enabled = Variable.validName(name.value) && coerced != null,
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(if (initial == null) R.string.var_add else R.string.var_edit)) },
        text = {
            Column {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = VarEditDialogNameChange(name),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.var_name)) },
                    supportingText = { VarEditDialogNameLabel(bad)() },
                    isError = bad,
                    singleLine = true,
                )
                ChoiceGroup(
                    stringResource(R.string.var_type),
                    listOf(
                        VarType.TEXT.name to stringResource(R.string.var_type_text),
                        VarType.NUMBER.name to stringResource(R.string.var_type_number),
                        VarType.BOOLEAN.name to stringResource(R.string.var_type_bool),
                    ),
                    type.value.name,
                    VarEditDialogTypeChange(type),
                )
                OutlinedTextField(
                    value = value.value,
                    onValueChange = VarEditDialogValueChange(value),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.var_value)) },
                    supportingText = { VarEditDialogValueLabel(coerced)() },
                    isError = coerced == null,
                )
            }
        },
    )
}
