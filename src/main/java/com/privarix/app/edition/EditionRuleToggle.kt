package com.privarix.app.edition

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.privarix.app.data.model.Rule
import com.privarix.app.shortcuts.AsApps

/**
 * Keeps a rule's app shortcut in step with the rule: removes it when the rule
 * is deleted, enables or disables it when the gesture type changes, and
 * re-applies the label after a rename. Failures are ignored.
 */

internal fun EditionRuleToggle(app: Application): (Long, Rule?, Boolean) -> Unit = { ruleId, rule, deleted ->
                            try {
                                if (deleted) {
                                    AsApps.onRuleDeleted(app, ruleId)
                                } else if (rule != null) {
                                    // Only the "AS_APP" gesture type wants a shortcut; any other
                                    // type leads to removal if one is installed.
                                    val wantApp = rule.gestureType == "AS_APP"
                                    val installed = AsApps.isOn(app, ruleId)
                                    if (wantApp && !installed) {
                                        // The toast is posted to the main looper because this
                                        // callback may run off the main thread.
                                        val named = AsApps.enable(app, ruleId, rule.name)
                                        Handler(Looper.getMainLooper()).post(EditionOnAppCreateRunnable(app, named, 0))
                                    } else if (!wantApp && installed) {
                                        val removed = AsApps.disable(app, ruleId)
                                        Handler(Looper.getMainLooper()).post(EditionOnAppCreateRunnable(app, removed, 1))
                                    } else if (wantApp && installed) {
                                        // Already installed: re-apply the label if the stored one no
                                        // longer matches the rule's name.
                                        val prefs = app.getSharedPreferences("fmd_asapp", Context.MODE_PRIVATE)
                                        val on = AsApps.labelFor(rule.name)
                                        // A missing stored label reads as "", so an installed
                                        // shortcut with no saved label is always re-enabled.
                                        if (prefs.getString("label_" + ruleId, "") != on) {
                                            val keepHidden = AsApps.isHidden(app, ruleId)
                                            // The current hidden state is passed back in so that a
                                            // relabel does not unhide or hide the shortcut.
                                            AsApps.enable(app, ruleId, rule.name, keepHidden)
                                        }
                                    }
                                }
                            } catch (_: Exception) {}
                        }

internal fun showToast(app: Application, msg: String) {
    // Toast failures are ignored so a display problem never escapes the rule callback.
    try {
        Toast.makeText(app, msg, Toast.LENGTH_LONG).show()
    } catch (_: Exception) {}
}
