/*
 * Content of the exposed dropdown box for choosing an action type: a read-only field shows the
 * current type's localized label, and the menu below it lists the types. The five states are
 * passed on to TypeMenuContent, whose item clicks rewrite type, draft, label and param and then
 * close the menu.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.privarix.app.data.model.ActionType

@OptIn(ExperimentalMaterial3Api::class)
internal class TypeDropdownBox(
    private val typeState: MutableState<ActionType>,
    private val typeExpandedState: MutableState<Boolean>,
    private val draftState: MutableState<ActionDraft>,
    private val labelState: MutableState<String>,
    private val paramState: MutableState<String>,
) : @Composable (ExposedDropdownMenuBoxScope) -> Unit {
    @Composable
    override fun invoke(scope: ExposedDropdownMenuBoxScope) {
        val typeLabel = stringResource(currentType(typeState).labelRes)
        // menuAnchor is only reachable inside the box scope, hence with(scope); it marks this
        // field as the anchor the menu opens from.
        val modifier = with(scope) { Modifier.menuAnchor() }.fillMaxWidth()
        // Read-only with a no-op change handler, so the type can change only through menu items.
        OutlinedTextField(
            value = typeLabel,
            onValueChange = EmptyTextLambda,
            readOnly = true,
            modifier = modifier,
            trailingIcon = { TypeFieldIconContent(typeExpandedState).invoke() },
        )
        val expanded = isTypeMenuExpanded(typeExpandedState)
        // Remembered so the dismiss callback stays the same instance across recompositions.
        val close = remember { CloseTypeDropdownLambda(typeExpandedState) }
        scope.ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = close,
            content = { TypeMenuContent(typeState, draftState, labelState, paramState, typeExpandedState).invoke(this) },
        )
    }
}
