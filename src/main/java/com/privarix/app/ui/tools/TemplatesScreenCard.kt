/*
 * Renders one template entry as a card: a title, description and optional setup hint hidden from
 * accessibility, then a full-width button whose spoken description combines all three. Tapping the
 * button builds the template's rule data in the given coroutine scope and saves it through RuleIO
 * with the RENAME conflict policy. It then either opens the newest rule, for templates that need
 * setup, or shows a toast naming the template.
 */
package com.privarix.app.ui.tools

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.PrivaRixApp
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleTemplates
import com.privarix.app.ui.rule.Hint
import com.privarix.app.ui.rule.SectionTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Column body for one RuleTemplates entry.
 */
private class TemplatesScreenCard(
    private val template: RuleTemplates.Template,
    private val scope: CoroutineScope,
    private val context: Context,
    private val app: PrivaRixApp,
    private val onOpenRule: (Long) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        val addName = stringResource(template.titleRes)
        val addAccessibleName = stringResource(R.string.template_add, addName)
        val desc = stringResource(template.descRes)
        val setupHint = if (template.needsSetup) stringResource(R.string.template_needs_setup) else null
        // listOfNotNull drops the null hint, so a template without setup is spoken as "label.
        // description" with no trailing separator.
        val spokenAddCard = listOfNotNull(addAccessibleName, desc, setupHint).joinToString(". ")
        Column(Modifier.padding(12.dp)) {
            // Hidden from accessibility; the button below speaks the whole card.
            Column(Modifier.clearAndSetSemantics {}) {
                SectionTitle(addName)
                Text(desc, style = MaterialTheme.typography.bodySmall)
                if (template.needsSetup) {
                    Hint(stringResource(R.string.template_needs_setup))
                }
            }
            Button(
                onClick = {
                    scope.launch {
                        val data = template.build(context)
                        // The template's single rule is saved as a one-element list.
                        val report = RuleIO.save(app, listOf(data), RuleIO.Conflict.RENAME)
                        // Templates that need setup open the newest rule instead of showing a toast.
                        val added = if (template.needsSetup && report.added > 0)
                            app.ruleRepository.getAll().maxByOrNull { it.id } else null
                        if (added != null) onOpenRule(added.id) else {
                            // context.getString is used instead of stringResource because this
                            // code runs in a coroutine, outside composition.
                            Toast
                                .makeText(context, context.getString(R.string.template_added, context.getString(template.titleRes)), Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .semantics(mergeDescendants = false) { contentDescription = spokenAddCard },
            ) {
                // The label is cleared from semantics so only the button's combined
                // contentDescription is read, not the label a second time.
                Text(addAccessibleName, modifier = Modifier.clearAndSetSemantics {})
            }
        }
    }
}
