/*
 * Fills a lazy list for the rules screen in a fixed order: an add-rule button, a placeholder item
 * only when rules is empty, one RuleNameRow per rule, then a tools button. Clicking a row passes
 * that rule's id to onEditRule, a long press hands the rule to setDeleting with deletingDelegate,
 * and the tools button calls setToolsShown with toolsDelegate and true.
 */
package com.privarix.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.privarix.app.data.model.Rule

internal class RulesListContent(
    private val rules: List<Rule>,
    private val onAddRule: () -> Unit,
    private val onEditRule: (Long) -> Unit,
    private val deletingDelegate: MutableState<Rule?>,
    private val toolsDelegate: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(it0: LazyListScope) {
        it0.run {
            item {
                Button(
                    onClick = onAddRule,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("add_rule"),
                    content = ComposableSingletonsSectionsHome.addRuleLabel
                )
            }
            // With no rules the items call below adds nothing, so the placeholder sits between the
            // two buttons.
            if (rules.isEmpty()) {
                item(content = ComposableSingletonsSectionsHome.noRulesItem)
            }
            // Keys rows by rule id so each row keeps its state when rules are added, removed or
            // reordered; ids must be unique, as Compose rejects duplicate keys.
            items(rules.size, {
                rules[it].id
            }) {
                val r = rules[it]
                RuleNameRow(
                    rule = r,
                    onClick = {
                        onEditRule(r.id)
                    },
                    onLongPress = {
                        setDeleting(
                            deletingDelegate,
                            r
                        )
                    }
                )
            }
            item {
                OutlinedButton(
                    onClick = {
                        setToolsShown(
                            toolsDelegate,
                            true
                        )
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(top = 8.dp),
                    content = ComposableSingletonsSectionsHome.toolsLabel
                )
            }
            Unit
        }
    }
}
