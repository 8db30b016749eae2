/*
 * Runs a backup in a coroutine on the given scope and reports whether RuleIO.backupNow wrote
 * anything. It then reads the backup list again and passes it to setBackups for the backups state.
 */
package com.privarix.app.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.engine.RuleIO
import com.privarix.app.ui.rule.SpokenMessage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BackupAction(
    private val scope: CoroutineScope,
    private val app: PrivaRixApp,
    private val context: Context,
    private val message: SpokenMessage,
    private val backups: MutableState<List<File>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val wrote = RuleIO.backupNow(app)
            val resId = if (wrote != null) R.string.backup_done else R.string.backup_nothing
            showMessage(message, context.getString(resId))
            // Runs after the message in both outcomes, so the list is read again even when nothing
            // was written.
            setBackups(backups, RuleIO.backups(context))
        }
    }
}
