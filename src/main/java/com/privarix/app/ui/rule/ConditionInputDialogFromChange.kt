/*
 * Change handler for the condition dialog's start-time field; it writes the from holder that
 * ConditionInputDialogConfirm later parses, and the field shows whatever this handler stores.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class ConditionInputDialogFromChange(private val from: MutableState<String>) : Lambda<Unit>(1), Function1<String, Unit> {
                    /**
                     * Keeps at most 5 characters, enough for the "HH:mm" form, e.g. "12:345"
                     * becomes "12:34".
                     */
                    override fun invoke(it: String) {
                        from.value = it.take(5)
                    }
                }
