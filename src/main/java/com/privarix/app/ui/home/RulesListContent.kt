package com.privarix.app.ui.home

import K.v0
import N.b0_2
import androidx.compose.foundation.layout.b_2
import androidx.compose.foundation.layout.c_2
import androidx.compose.foundation.lazy.LazyListScope
import com.privarix.app.data.model.Rule
import u0.H

internal class RulesListContent(
    private val rules: List<Rule>,
    private val onAddRule: () -> Unit,
    private val onEditRule: (Long) -> Unit,
    private val deletingDelegate: b0_2,
    private val toolsDelegate: b0_2
) : (LazyListScope) -> Unit {
    override fun invoke(it0: LazyListScope) {
        it0.run {
            item {
                v0.a(
                    onClick = onAddRule,
                    modifier = H.o(
                        c_2.d(
                            c_2.a,
                            56,
                            Float.NaN
                        ), "add_rule"
                    ),
                    content = `ComposableSingletons$SectionsHomeKt`.lambda6AppMaxRelease
                )
            }
            // The empty-state item appears only with no rules; the add and tools items are always
            // present.
            if (rules.isEmpty()) {
                item(content = `ComposableSingletons$SectionsHomeKt`.lambda7AppMaxRelease)
            }
            // Rule ids key the items so rows keep their state when the list changes; two rules
            // with the same id would clash as keys.
            items(rules.size, {
                rules[it].id
            }) {
                // Each row captures its own rule, so its callbacks act on that rule even if
                // indices shift later.
                val r = rules[it]
                // A long press stores this rule in deletingDelegate as the pending deletion, which
                // RulesDeleteConfirm and RulesDeleteDismiss later reset to null.
                RuleNameRow(
                    rule = r,
                    onClick = {
                        onEditRule(r.id)
                    },
                    onLongPress = {
                        RulesListKtInvokeLambda7(
                            deletingDelegate,
                            r
                        )
                    }
                )
            }
            item {
                v0.k(
                    onClick = {
                        RulesListKtInvokeLambda10(
                            toolsDelegate,
                            true
                        )
                    },
                    modifier = b_2.k(
                        c_2.d(
                            c_2.a,
                            56,
                            Float.NaN
                        ), 0f, 8, 0f, 0f, 13
                    ),
                    content = `ComposableSingletons$SectionsHomeKt`.lambda8AppMaxRelease
                )
            }
            Unit
        }
    }
}
