package com.privarix.app.ui.rule

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.TriggerKind
import com.privarix.app.util.ActionSummary
import com.privarix.app.util.conditionSummary

@Composable
private fun ActionRow(
    index: Int,
    count: Int,
    action: GestureAction,
    onClick: () -> Unit,
    onMove: (Int) -> Unit,
    depth: Int = 0,
    inside: List<ActionType> = emptyList(),
) {
    val condCount = action.resolvedConditions().size
    val ctx: Context = LocalContext.current
    val condLabel = stringResource(R.string.action_cond_count, condCount)
    val title = action.title(ctx)
    val optionsA11y = stringResource(R.string.action_options_for, title)
    // An empty list yields null, so no "inside" line is drawn for top-level actions.
    val insideText = inside.takeIf { it.isNotEmpty() }?.let { list ->
        stringResource(
            R.string.inside_blocks,
            list.joinToString(stringResource(R.string.inside_sep)) { ctx.getString(it.labelRes) }
        )
    }

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .padding(start = (depth.coerceAtMost(6) * 16).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The column takes all width left by the buttons and is the main click target, labelled
        // for accessibility with the options text.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .clickable(onClickLabel = optionsA11y, role = Role.Button, onClick = onClick)
                    .padding(vertical = 4.dp),
        ) {
            Text(
                text = stringResource(R.string.action_numbered, index + 1, title),
                style = if (action.type.isBlock()) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyLarge,
            )
            if (insideText != null) {
                Text(
                    text = insideText,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }

            // The separator is only added when the details produced some text.
            val rowLine = buildString {
                append(ActionSummary.details(ctx, action))
                if (condCount > 0) {
                    if (isNotEmpty()) append(" \u00b7 ")
                    append(condLabel)
                }
            }
            // Skipped when there are neither details nor conditions, so no empty text row takes
            // space.
            if (rowLine.isNotBlank()) {
                Text(rowLine, style = MaterialTheme.typography.bodySmall)
            }
            // The delay line is only shown when the summary returns one, and it is tinted apart
            // from the details.
            ActionSummary.delayLine(ctx, action)?.let { last ->
                Text(last, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.tertiary)
            }

            // Types that use their conditions as their own test skip this line, so only actions
            // whose conditions gate them show the combined logic.
            if (condCount > 0 && !action.type.usesConditionsAsTest) {
                val logic = conditionSummary(action.conditionSpec())(ctx)
                Text(
                    stringResource(R.string.logic_summary, logic),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // With a single action there is nothing to reorder, so both arrows are left out rather
        // than shown disabled.
        if (count > 1) {
            // The first row cannot move up and the last cannot move down; for example with count
            // 3, index 2 only enables up.
            IconButton(onClick = { onMove(-1) }, enabled = index > 0) {
                Icon(
                    Icons.Filled.KeyboardArrowUp,
                    contentDescription = stringResource(R.string.move_action_up, title),
                )
            }
            IconButton(onClick = { onMove(+1) }, enabled = index < count - 1) {
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = stringResource(R.string.move_action_down, title),
                )
            }
        }
        // Hidden from accessibility services; the clickable column already offers this action.
        IconButton(onClick = onClick, modifier = Modifier.clearAndSetSemantics { }) {
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = LocalContentColor.current,
            )
        }
    }
    HorizontalDivider()
}

/** Trigger translatable labels. */
@StringRes
private fun TriggerKind.labelRes(): Int = when (this) {
    TriggerKind.GESTURE -> R.string.trigger_gesture
    TriggerKind.EVENT -> R.string.trigger_event
    TriggerKind.TOGGLE -> R.string.trigger_toggle
}

/**
 * Holds which action is being edited and its unsaved copy; a null draft means no edit is open.
 */
private data class ActionFormState(val key: String?, val draft: GestureAction?, val condFor: String? = null)
