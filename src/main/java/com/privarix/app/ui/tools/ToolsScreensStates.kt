/*
 * Accessors over the tool screens' state holders: plain reads and writes of value, plus
 * showMessage and its say extension, which write a SpokenMessage through property delegation. The
 * rules list is only read, since it arrives as a read-only State.
 */
package com.privarix.app.ui.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.privarix.app.data.model.Rule
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson
import com.privarix.app.ui.rule.SpokenMessage
import java.io.File

// Reads and writes of the tool screens' state holders, shared by the screens and the click
// handlers and jobs they pass them to.

internal fun setPending(pending: MutableState<RuleJson.Result?>, v: RuleJson.Result?) { pending.value = v }

internal fun conflictOf(conflict: MutableState<RuleIO.Conflict>): RuleIO.Conflict = conflict.value

internal fun setConflict(conflict: MutableState<RuleIO.Conflict>, v: RuleIO.Conflict) { conflict.value = v }

internal fun setExportIds(exportIds: MutableState<List<Long>?>, v: List<Long>?) { exportIds.value = v }

internal fun setBackups(backups: MutableState<List<File>>, v: List<File>) { backups.value = v }

internal fun rulesOf(rules: State<List<Rule>>): List<Rule> = rules.value

/** Sets the spoken status line; the same text said twice is announced twice. */
internal fun showMessage(message: SpokenMessage, text: String?) {
    // The by delegation routes the assignment through the delegate's setValue, so whatever
    // SpokenMessage does on a write happens here.
    var m by message
    m = text
}

internal fun SpokenMessage.say(text: String?) = showMessage(this, text)
