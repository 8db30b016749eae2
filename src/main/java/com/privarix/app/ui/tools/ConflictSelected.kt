/*
 * Turns a selected string into a RuleIO.Conflict through valueOf and passes it to setConflict. The
 * string must be a name that valueOf accepts.
 */
package com.privarix.app.ui.tools

import androidx.compose.runtime.MutableState
import com.privarix.app.engine.RuleIO

internal class ConflictSelected(
    private val conflict: MutableState<RuleIO.Conflict>,
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        setConflict(conflict, RuleIO.Conflict.valueOf(it))
    }
}
