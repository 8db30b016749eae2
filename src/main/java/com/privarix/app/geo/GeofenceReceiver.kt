/*
 * Receives the proximity-alert broadcasts built by `Geofences`. It checks the action and extras,
 * then loads the rule on an IO coroutine. The rule runs only when its gesture type matches the
 * direction of the alert. `goAsync` keeps the broadcast alive until `finish` runs in the `finally`
 * block.
 */
package com.privarix.app.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.GestureType
import com.privarix.app.util.RuleDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs the geofence rule when its proximity alert fires in the matching direction. */
class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Geofences.ACTION) return
        val ruleId = intent.getLongExtra("rule_id", 0L)
        // Without the "entering" extra, the false default of `getBooleanExtra` would be read as an
        // exit, so such intents are dropped. A rule id of 0 means the id is missing.
        if (!intent.hasExtra("entering") || ruleId == 0L) return
        val entering = intent.getBooleanExtra("entering", false)
        val app = context.applicationContext as? PrivaRixApp ?: return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A missing rule still reaches `finally`, so `finish` always runs.
                val exec = app.ruleRepository.getById(ruleId) ?: return@launch
                val want = if (entering) GestureType.GEOFENCE_ENTER else GestureType.GEOFENCE_EXIT
                // A rule set for entering is skipped on exit alerts, and the reverse.
                if (GestureType.fromName(exec.gestureType) == want) {
                    RuleDispatcher.runRuleById(
                        app,
                        ruleId,
                        mapOf(
                            "trigger" to
                                exec.gestureType
                        )
                    )
                }
            } finally {
                pending.finish()
            }
        }
    }
}
