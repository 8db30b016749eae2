/*
 * Composable row text for one Variable in the insert menu, formatted through var_item with the
 * name first and the value second.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.data.model.Variable

internal class InsertValueButtonVariableText(private val v: Variable) : @Composable (RowScope) -> Unit {
                        /**
                         * Shows each variable through the var_item string with its name and value;
                         * the value is cut to 30 characters so a long value cannot stretch the
                         * menu item.
                         */
                        @Composable
                        override fun invoke(scope: RowScope) {
                            // take(30) returns the whole value when it is shorter. So a
                            // 12-character value is shown in full and a 50-character one as its
                            // first 30.
                            Text(stringResource(R.string.var_item, v.name, v.value.take(30)))
                        }
                    }
