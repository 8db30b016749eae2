/*
 * Click handler for one variable row of the insert menu: it passes its stored token to onInsert,
 * then writes false to the open state.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * The token is inserted exactly as stored; nothing here adds separators or checks it against the
 * variable list.
 */
internal class InsertValueButtonVariableClick(
                                private val onInsert: Function1<String, Unit>,
                                private val token: String,
                                private val open: MutableState<Boolean>,
                            ) : Lambda<Unit>(0), Function0<Unit> {
                        /**
                         * Inserts the variable token first and then closes the menu, so the insert
                         * happens before the menu goes away.
                         */
                        override fun invoke() {
                            onInsert(token)
                            open.value = false
                        }
                    }
