/*
 * Builds the type menu body. Picker types are grouped by category, and each non-empty category,
 * taken in ActionCategory enum order, gets a heading followed by its types. Each item's label
 * carries badges for needing Shizuku and for experimental status. Clicking an item runs a
 * SelectTypeLambda bound to the shared states.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.data.model.ActionCategory
import com.privarix.app.data.model.ActionType
import java.util.ArrayList
import java.util.LinkedHashMap

internal class TypeMenuContent(
    private val typeState: MutableState<ActionType>,
    private val draftState: MutableState<ActionDraft>,
    private val labelState: MutableState<String>,
    private val paramState: MutableState<String>,
    private val typeExpandedState: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(receiver: ColumnScope) {
        val pickerEntries = ActionType.pickerEntries
        // LinkedHashMap keeps the types within each category in pickerEntries order; the map's own
        // category order is not used, because the loop below walks ActionCategory.entries.
        val map = LinkedHashMap<ActionCategory, MutableList<ActionType>>()
        for (type in pickerEntries) {
            map.getOrPut(type.category) { ArrayList() }.add(type)
        }
        for (category in ActionCategory.entries) {
            val list = map[category] ?: emptyList()
            // A category with no picker types gets no heading, so the menu never shows an empty
            // heading.
            if (!list.isEmpty()) {
                val title = stringResource(category.titleRes)
                // Headings are hidden from accessibility services through HideSemanticsLambda, so
                // screen readers skip them and read only the items.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .semantics(mergeDescendants = false, properties = HideSemanticsLambda),
                )
                for (type in list) {
                    // Each badge starts with its own separator. A type that both needs Shizuku and
                    // is experimental gets " · <shizuku> · <experimental>", and the string is
                    // empty when neither applies.
                    val builder = StringBuilder()
                    if (type.needsShizuku) {
                        builder.append(" · ")
                        builder.append(stringResource(R.string.badge_needs_shizuku))
                    }
                    if (type.experimental) {
                        builder.append(" · ")
                        builder.append(stringResource(R.string.badge_experimental))
                    }
                    val badge = builder.toString()
                    // Only type is the remember key, so each item keeps its handler across
                    // recompositions as long as its type stays the same.
                    val onClick = remember(type) {
                        SelectTypeLambda(
                            actionType = type,
                            typeState = typeState,
                            draftState = draftState,
                            labelState = labelState,
                            paramState = paramState,
                            typeExpandedState = typeExpandedState,
                        )
                    }
                    DropdownMenuItem(
                        text = { BadgeLabelContent(type, badge).invoke() },
                        onClick = onClick,
                    )
                }
            }
        }
    }
}
