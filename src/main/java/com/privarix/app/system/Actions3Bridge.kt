package com.privarix.app.system

import android.content.Context
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.engine.RunContext
import com.privarix.app.engine.VarScope
import com.privarix.app.util.Actions3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Lets the system actions read a result aloud through Actions3's speech (reader, else TTS). */
internal object Actions3Bridge {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Speaks [text] without waiting for it to finish. */
    fun say(context: Context, text: String) {
        if (text.isBlank()) return
        val app = context.applicationContext
        scope.launch {
            try {
                Actions3.run(
                    app, GestureAction(type = ActionType.SOUND_TTS, param = text),
                    RunContext(0L, "", RuleOptions(), VarScope(emptyList())),
                )
            } catch (_: Exception) {
            }
        }
    }
}
