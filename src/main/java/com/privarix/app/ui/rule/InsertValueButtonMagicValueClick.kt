/*
 * Click handler for one magic-value row of the insert menu, holding the token to insert, the
 * onInsert callback and the menu's open state.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * open is the same state the dismiss handler and the variable rows write, so any of them closes
 * the menu.
 */
internal class InsertValueButtonMagicValueClick(
                                private val onInsert: Function1<String, Unit>,
                                private val token: String,
                                private val open: MutableState<Boolean>,
                            ) : Lambda<Unit>(0), Function0<Unit> {
                        /**
                         * Inserts the magic-value token first and then closes the menu, in the
                         * same way as the variable items.
                         */
                        override fun invoke() {
                            onInsert(token)
                            open.value = false
                        }
                    }
