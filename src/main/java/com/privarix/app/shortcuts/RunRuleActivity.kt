/*
 * Resolves a shortcut target and runs it as a rule or a built-in action, then finishes. The target
 * comes from the "rule" extra, the intent data or the activity's manifest meta-data. onCreate
 * tries its paths in a fixed order: an "as App" caller mapped to a rule, then a built-in, then a
 * refusal for names that are not exposed. After that comes a fast path that reads all rules within
 * DB_WAIT_MS, and finally an asynchronous lookup on an IO scope. Whenever direct returns false,
 * the caller falls back to RuleDispatcher.runRuleById, so the rule still runs.
 */
package com.privarix.app.shortcuts

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.lightning.chat.VoiceChatService
import com.privarix.app.lightning.live.LiveToggle
import com.privarix.app.util.DispatchLog
import com.privarix.app.util.RuleDispatcher
import com.privarix.app.util.txt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class RunRuleActivity : Activity() {

    // Transparent activity that resolves a shortcut target to a rule or a
    // built-in action, starts it and finishes right away.

    private fun direct(ruleId: Long, name: String?): Boolean {
        // Legacy mode turns direct start off entirely, so the caller always uses the dispatcher.
        if (DirectLaunch.legacy(this)) return false
        val gca = application as? PrivaRixApp ?: return false
        return try {
            // This blocks the calling thread for at most DB_WAIT_MS. A timeout or a missing rule
            // gives null, and the method returns false.
            val rule = runBlocking(Dispatchers.IO) {
                withTimeoutOrNull(DB_WAIT_MS) { gca.ruleRepository.getById(ruleId) }
            } ?: return false
            val granted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.CALL_PHONE
            ) == PackageManager.PERMISSION_GRANTED
            // The plan is built from the parsed actions, the number of parsed conditions and
            // whether CALL_PHONE is granted.
            val plan = DirectLaunch.plan(
                actions = gca.ruleRepository.parseActions(rule),
                conditionCount = gca.ruleRepository.parseConditions(rule).size,
                callPhoneGranted = granted
            )
            // A null intent means the plan has no direct launch form, so the dispatcher must run
            // the rule instead.
            val i = DirectLaunch.intent(this, plan) ?: return false
            startActivity(i)
            DispatchLog.add(txt(R.string.log_rule_started, rule.name))
            Log.i(TAG, "direct ${plan::class.java.simpleName} rule=$ruleId ${name ?: rule.name}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "direct start failed, runner instead", e)
            false
        }
    }

    // Built-in "pseudo rules" reuse their owning feature's start/toggle
    // directly (voice chat overlay, live toggle, chat).
    private fun runBuiltin(id: String) {
        // Each branch yields a pair of a success flag and a message. Any id other than the two
        // named ones opens the chat, and its message is always empty, so that branch never toasts.
        val r = when (id) {
            "builtin:lightning_voice" -> VoiceChatService.toggle(this)
            "builtin:lightning_live" -> LiveToggle.toggle(this)
            else -> try {
                startActivity(SrShortcuts.chatIntent(this)); true to ""
            } catch (e: Exception) { false to "" }
        }
        // A non-blank message is shown on failure; Lightning Live always
        // shows its message.
        if (!r.second.isBlank() &&
            (!r.first || id == "builtin:lightning_live")
        ) toast(r.second)
    }

    // Failures to show the toast are ignored.
    fun toast(text: String) {
        try { Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
    }

    override fun finish() {
        super.finish()
        // No activity transition animation.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Target may also come from the manifest <meta-data fmd.rule>.
        val manifestRule = try {
            // Any failure reading the activity's meta-data leaves manifestRule null, and only the
            // other two sources count.
            packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
                .metaData?.getString("fmd.rule")
        } catch (_: Exception) { null }
        val target = SrShortcuts.target(
            intent?.getStringExtra("rule"), intent?.data, manifestRule
        )
        val t0 = System.currentTimeMillis()
        Log.i(TAG, "start ${componentName?.className?.substringAfterLast('.')} target=$target")
        // With no target from any of the three sources there is nothing to run.
        if (target == null) { finish(); return }

        val ctx = applicationContext
        val caller = callingPackage

        // Caller recognised as the rule of an "as App" button from a trusted
        // caller → run that rule, none of the shortcut machinery applies.
        val asRuleId = AsApps.ruleIdFor(ctx, caller)
            .takeIf { it > 0 && AsApps.trustedCaller(ctx, caller) }
        // asRuleId is non-null only for a positive rule id whose caller also passes
        // AsApps.trustedCaller.
        if (asRuleId != null) {
            Log.i(TAG, "as-app caller=$caller rule=$asRuleId")
            if (!direct(asRuleId, null)) {
                RuleDispatcher.runRuleById(
                    context = ctx, id = asRuleId,
                    values = mapOf("trigger" to "AS_APP")
                )
            }
            // This runs whether direct start or the dispatcher handled the rule.
            AsApps.onRanFromGesture(ctx, asRuleId)
            finish(); return
        }

        // Built-ins are only exposed to trusted callers.
        val trusted = SrShortcuts.trustedCaller(ctx, caller)
        var refPairs = SrShortcuts.exposed(ctx)
        // Built-ins are added only for trusted callers, so an untrusted caller that names a
        // built-in cannot get a Builtin pick from this reference list.
        if (trusted) refPairs = refPairs + SrShortcuts.BUILTINS
        val slots = SrShortcuts.slots(ctx)
        Log.i(TAG, "caller=$caller trusted=$trusted")

        // This first pass uses an empty rule list, so it can settle built-ins and refusals without
        // reading the database.
        val first = SrShortcuts.resolve(target, emptyList(), refPairs, slots)
        if (first is SrShortcuts.Pick.Builtin) {
            runBuiltin(first.id)
            Log.i(TAG, "builtin ${first.id} in ${System.currentTimeMillis() - t0} ms")
            finish(); return
        }

        // Knowing a name is not enough to trigger it.
        if (first == SrShortcuts.Pick.Refused) {
            Log.w(TAG, "refused $target (not exposed)")
            toast(getString(R.string.sr_not_exposed))
            finish(); return
        }

        // Fast path: short blocking DB read and direct start; otherwise an
        // async lookup runs the rule through the dispatcher.
        val app = applicationContext as? PrivaRixApp
        if (app == null) { finish(); return }
        // fastPairs stays null in legacy mode, on a timeout or on an error, and that sends the
        // lookup to the asynchronous path.
        val fastPairs = if (DirectLaunch.legacy(ctx)) null else try {
            runBlocking(Dispatchers.IO) {
                withTimeoutOrNull(DB_WAIT_MS) {
                    app.ruleRepository.getAll().map { it.id to it.name }
                }
            }
        } catch (e: Exception) { null }
        if (fastPairs != null) {
            // Only a Rule pick is handled here. Any other result falls through to the asynchronous
            // lookup, which resolves the target again.
            val pick = SrShortcuts.resolve(target, fastPairs, refPairs, slots) as? SrShortcuts.Pick.Rule
            if (pick != null) {
                if (!direct(pick.id, pick.name)) {
                    RuleDispatcher.runRuleById(
                        context = ctx, id = pick.id,
                        values = mapOf("trigger" to "SCREEN_READER")
                    )
                }
                Log.i(TAG, "rule ${pick.id} ${pick.name}")
                finish(); return
            }
        }
        // The scope is not bound to the activity's lifecycle, so the lookup keeps running after
        // the finish call below.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val pairs = try {
                app.ruleRepository.getAll().map { it.id to it.name }
            } catch (e: Exception) { emptyList() }
            val pick = SrShortcuts.resolve(target, pairs, refPairs, slots)
            if (pick is SrShortcuts.Pick.Rule) {
                RuleDispatcher.runRuleById(
                    context = ctx, id = pick.id,
                    values = mapOf("trigger" to "SCREEN_READER")
                )
                Log.i(TAG, "rule ${pick.id} ${pick.name}")
            } else if (pick == SrShortcuts.Pick.Refused) {
                // The coroutine runs on IO, so the toast is shown from the main dispatcher.
                withContext(Dispatchers.Main) {
                    toast(getString(R.string.sr_not_exposed))
                }
            } else withContext(Dispatchers.Main) {
                // For example, target "slot:3" shows sr_slot_empty with "3", while any other
                // unresolved target shows sr_unknown with the whole target string.
                val name = if (target.startsWith("slot:")) getString(
                    R.string.sr_slot_empty, target.substringAfter("slot:")
                ) else getString(R.string.sr_unknown, target)
                toast(name)
            }
        }
        // The activity finishes at once without waiting for the launched lookup.
        finish()
    }

    companion object {
        /**
         * Tag for every log line from this activity.
         */
        const val TAG = "FmdRunRule"
        /** Time budget for the blocking DB reads of the direct-start fast path. */
        const val DB_WAIT_MS = 400L
    }
}
