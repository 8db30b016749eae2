/*
 * Reads a whole file as text in a coroutine, parses it with RuleIO.parse and passes the result to
 * setPending. Any exception from reading or parsing shows the import_failed message instead, and
 * setPending is not called.
 */
package com.privarix.app.ui.tools

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.R
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson
import com.privarix.app.ui.rule.SpokenMessage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ParseFileAction(
    private val scope: CoroutineScope,
    private val file: File,
    private val context: Context,
    private val pending: MutableState<RuleJson.Result?>,
    private val message: SpokenMessage,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val result = RuleIO.parse(file.readText())
                setPending(pending, result)
            } catch (e: Exception) {
                // An exception without a message fills the placeholder with an empty string.
                val text = context.getString(R.string.import_failed, e.message ?: "")
                showMessage(message, text)
            }
        }
    }
}
