/*
 * Broadcast receiver that turns three interop actions into work and reports the outcome back as
 * the broadcast result. The two toggle actions each run one GestureAction through ActionExecutor
 * on the main dispatcher. The rule action passes an id and a name to ReaderLink.runRuleFor on the
 * IO dispatcher. Both paths call goAsync, so the broadcast stays open until the coroutine sets a
 * result code and calls finish.
 */
package com.privarix.app.interop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.util.ActionExecutor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives the interop broadcasts that toggle live mode or the voice chat,
 * or run a rule by its id or name.
 */
class ReaderInteropReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.privarix.app.action.TOGGLE_LIVE" -> toggleLive(context)
            "com.privarix.app.action.TOGGLE_VOICE_CHAT" -> toggleLive(context, ActionType.VOICE_CHAT_TOGGLE)
            "com.privarix.app.action.RUN_RULE" -> {
                // When the application object is not PrivaRixApp, the broadcast returns without
                // calling goAsync and sets no result code.
                val app = context.applicationContext as? PrivaRixApp ?: return
                // The rule id may arrive as a long or as a string extra.
                val id = intent.getLongExtra("rule_id", 0L).takeIf { it > 0L }?.toString()
                    ?: intent.getStringExtra("rule_id")
                    ?: ""
                // A missing name becomes an empty string, so runRuleFor always receives non-null
                // values.
                val name = intent.getStringExtra("rule_name").orEmpty()
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        pending.resultCode = ReaderLink.runRuleFor(app, id, name)
                    } catch (e: Exception) {
                        Log.w("FMD.ReaderLink", "run rule", e)
                        // Any exception from the rule run is reported as code 5, the same code
                        // used for failures in toggleLive.
                        pending.resultCode = 5
                    } finally {
                        // finish sits in finally so the pending result is released on every path.
                        pending.finish()
                    }
                }
            }
        }
    }

    private fun toggleLive(context: Context, type: ActionType = ActionType.LIVE_TOGGLE) {
        // goAsync keeps the broadcast alive until the action has run.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Each broadcast builds a new executor from the application context.
                val executor = ActionExecutor(context.applicationContext)
                val outcome = executor.runAction(GestureAction(type = type))
                // Availability is checked only after runAction has returned. An unavailable type
                // therefore yields 2 even when outcome.ok is true.
                pending.resultCode = when {
                    !type.available -> 2
                    outcome.ok -> 1
                    else -> 5
                }
                // The message is set only when runAction returns. After an exception, only code 5
                // is sent.
                pending.resultData = outcome.message
            } catch (e: Exception) {
                Log.w("FMD.ReaderLink", "live", e)
                pending.resultCode = 5
            } finally {
                pending.finish()
            }
        }
    }
}
