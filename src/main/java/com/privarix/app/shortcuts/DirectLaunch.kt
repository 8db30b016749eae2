/*
 * Decides whether a shortcut's rule can be started straight from an intent. plan reduces the rule
 * to OpenApp, Call, Dial or Runner, and intent turns that plan into a new-task intent, where null
 * means the rule runner must take it. A stored legacy flag, off by default, sends everything to
 * the runner.
 */
package com.privarix.app.shortcuts

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction

/**
 * Direct start of a shortcut's rule: a rule that only opens an app or calls a number is started
 * by [RunRuleActivity] itself, while it is still in the foreground, instead of through the rule
 * runner. Anything else (conditions, several actions, other actions) takes the runner.
 */
object DirectLaunch {
    private const val PREFS = "fmd_direct_launch"
    private const val LEGACY = "legacy"

    sealed class Plan {
        data class OpenApp(val pkg: String) : Plan()
        data class Call(val number: String) : Plan()
        data class Dial(val number: String) : Plan()
        object Runner : Plan()
    }

    /** Legacy mode: every shortcut goes through the rule runner. */
    fun legacy(c: Context): Boolean = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(LEGACY, false)

    fun setLegacy(c: Context, on: Boolean) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(LEGACY, on).apply()
    }

    fun plan(actions: List<GestureAction>, conditionCount: Int, callPhoneGranted: Boolean): Plan {
        val a = actions.singleOrNull() ?: return Plan.Runner
        // Example: one OPEN_APP action with a package name and no conditions or delay gives
        // OpenApp. Two actions, any condition, a delay or a blank parameter give Runner.
        if (conditionCount > 0 || !a.conditions.isNullOrEmpty() || (a.delayMs ?: 0L) > 0L || a.param.isBlank()) return Plan.Runner
        return when (a.type) {
            ActionType.OPEN_APP -> Plan.OpenApp(a.param)
            // Without CALL_PHONE the runner's own path opens the dialer and says why.
            ActionType.CALL_CONTACT -> if (callPhoneGranted) Plan.Call(a.param) else Plan.Runner
            ActionType.DIAL_NUMBER -> Plan.Dial(a.param)
            else -> Plan.Runner
        }
    }

    /** The intent that carries out [plan], or null where the runner must. */
    fun intent(c: Context, plan: Plan): Intent? = when (plan) {
        is Plan.OpenApp -> c.packageManager.getLaunchIntentForPackage(plan.pkg)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        is Plan.Call -> Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(plan.number))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        is Plan.Dial -> Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(plan.number))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Null comes from Runner, and also from OpenApp when the package has no launch activity.
        // Call and Dial encode the number so characters such as # survive in the tel: URI.
        Plan.Runner -> null
    }
}
