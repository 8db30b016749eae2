package com.privarix.app.lightning

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Enumerate models → write the message into the status row and the list into
// `loaded` to repopulate the picker dropdown.
internal class LoadModelsAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val msg: MutableState<String>,
    private val ctl: LightningController,
    private val loaded: MutableState<List<LtProviders.Model>>,
) : () -> Unit {
    /**
     * The testing text shows before the coroutine starts; the returned message and model list then
     * replace the status and dropdown contents together.
     */
    override fun invoke() {
        msg.value = context.getString(R.string.lt_testing)
        scope.launch {
            val (message, models) = ctl.loadModels("")
            msg.value = message
            loaded.value = models
        }
    }
}
