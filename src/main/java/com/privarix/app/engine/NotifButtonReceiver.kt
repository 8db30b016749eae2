/*
 * Handles NOTIF_BUTTON broadcasts by reading a rule id or name from the intent, looking the rule
 * up on an IO coroutine, and running it by id with onlyIfEnabled set to false.
 */
package com.privarix.app.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bralavan.screenreader.service.ServiceUtils
import com.privarix.app.PrivaRixApp
import com.privarix.app.util.RuleDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives taps on notification buttons and runs the assigned Rule in the
 * background, found by its id or name.
 */
class NotifButtonReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        if (i.action != "com.privarix.app.NOTIF_BUTTON") return

        // An id of zero or less, including a missing extra, is passed on as an empty string, so
        // the lookup then relies on the name.
        val ruleId = i.getLongExtra("rule_id", 0L)
        val ruleName = i.getStringExtra("rule_name").orEmpty()

        // Ignores the broadcast when the application context is not PrivaRixApp.
        val app = c.applicationContext as? PrivaRixApp ?: return

        CoroutineScope(Dispatchers.IO).launch {
            // Runs nothing if no rule matches.
            val rule = RuleRunner.findRule(app, if (ruleId > 0) ruleId.toString() else "", ruleName)
                ?: return@launch
            RuleDispatcher.runRuleById(
                context = app,
                id = rule.id,
                values = ServiceUtils.singletonStringMap("trigger", "NOTIF_BUTTON"),
                onlyIfEnabled = false,
            )
        }
    }
}
