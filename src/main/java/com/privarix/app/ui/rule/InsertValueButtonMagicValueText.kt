/*
 * Composable row text for one magic-value entry of the insert menu. It takes the entry only for
 * its label resource and receives the token separately, so the label and the shown token are not
 * derived from each other. The RowScope argument is not used.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.engine.MagicValues

internal class InsertValueButtonMagicValueText(
                                private val e: MagicValues.Entry,
                                private val token: String,
                            ) : @Composable (RowScope) -> Unit {
                        /**
                         * Shows the entry's label resource, then two spaces, then the literal
                         * token, so the user sees exactly what will be inserted.
                         */
                        @Composable
                        override fun invoke(scope: RowScope) {
                            Text(stringResource(e.labelRes) + "  " + token)
                        }
                    }
