/*
 * Change handler for the end-time field; it writes the to holder, which
 * ConditionInputDialogConfirm parses as the second half of the range.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class ConditionInputDialogToChange(private val to: MutableState<String>) : Lambda<Unit>(1), Function1<String, Unit> {
                    /**
                     * Keeps at most 5 characters, the same limit as the from field.
                     */
                    override fun invoke(it: String) {
                        to.value = it.take(5)
                    }
                }
