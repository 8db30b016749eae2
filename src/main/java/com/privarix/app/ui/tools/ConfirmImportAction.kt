/*
 * Callback that confirms a parsed import. It first passes null to setPending, then, in a
 * coroutine, hands the held result's rules to RuleIO.save along with the current conflict choice,
 * and shows the report counts.
 */
package com.privarix.app.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson
import com.privarix.app.ui.rule.SpokenMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmImportAction(
    private val result: RuleJson.Result,
    private val scope: CoroutineScope,
    private val pending: MutableState<RuleJson.Result?>,
    private val app: PrivaRixApp,
    private val context: Context,
    private val conflict: MutableState<RuleIO.Conflict>,
    private val message: SpokenMessage,
) : () -> Unit {
    override fun invoke() {
        // This runs at once on the caller's thread, before the save starts, and the result stays
        // held in this object.
        setPending(pending, null)
        scope.launch {
            val report = RuleIO.save(app, result.rules, conflictOf(conflict), result)
            // The four counts fill the import_done arguments in this order: added, replaced,
            // skipped, rejected.
            showMessage(
                message,
                context.getString(
                    R.string.import_done,
                    report.added, report.replaced, report.skipped, report.rejected,
                ),
            )
        }
    }
}
