/*
 * Dismiss handler for the insert-value menu; it writes false to the shared open state and, unlike
 * the row click handlers, calls no insert callback.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class InsertValueButtonDismiss(private val open: MutableState<Boolean>) : Lambda<Unit>(0), Function0<Unit> {
                        /**
                         * Closes the insert menu without inserting anything.
                         */
                        override fun invoke() {
                            open.value = false
                        }
                    }
