package com.privarix.app.util

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.privarix.app.R
import com.privarix.app.PrivaRixApp
import com.privarix.app.core.CoreCodes
import com.privarix.app.core.KeyCodes
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.Rule
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.Variable
import com.privarix.app.data.model.VolumeSequence
import com.privarix.app.engine.RuleRunner
import com.privarix.app.engine.RunContext
import com.privarix.app.engine.TriggerMatcher
import com.privarix.app.engine.VarScope
import com.privarix.app.engine.VariableStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Dispatches trigger gestures: finds enabled rules and runs them in parallel.
 *
 * Once [warmUp] has started it, the enabled ruleset is streamed from the repository into [cache].
 * [dispatch] reads the cache and only falls back to a repository query when it has no rules for
 * the key.
 */
object RuleDispatcher {

    private const val TAG = "RuleDispatcher"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile private var cacheStarted = false

    /**
     * Enabled rules grouped by gesture key, written by the stream collector in [warmUp].
     *
     * null until the stream has loaded, or after it stopped.
     */
    @Volatile private var cache: Map<String, List<Rule>>? = null

    /** Keys of the cached ruleset, or null while still loading. */
    fun enabledKeys(): Set<String>? = cache?.keys

    /** Rules enabled for [key] — null while the stream hasn't loaded yet. */
    fun cachedRules(key: String): List<Rule>? = cache?.get(key)

    /**
     * Bitmasks of what the cached ruleset arms: recognised gestures, then sequence codes 0..63
     * and 64..127. Refreshed together with [cache].
     */
    @Volatile var armed: LongArray = LongArray(3)
        private set

    /** Called with the three [armed] masks on every cache refresh. */
    @Volatile var onArmedChanged: ((Long, Long, Long) -> Unit)? = null

    /** VOLUME_SEQUENCE rule keys indexed by sequence code, filled lazily by [fireKey]. */
    private val seqKeys = arrayOfNulls<String>(128)

    /**
     * The [armed] masks for [keys] (GestureType names and VOLUME_SEQUENCE: keys).
     * Power gestures and unparsable keys are skipped.
     */
    fun armedOf(keys: Collection<String>): LongArray {
        var base = 0L
        val seq = LongArray(2) // codes 0..63, 64..127
        for (key in keys) {
            if (!key.startsWith("VOLUME_SEQUENCE:")) {
                val type = GestureType.entries.find { it.name == key } ?: continue
                if (type.isPower) continue
                val idx = CoreCodes.GESTURES.indexOf(type)
                // Only the first 64 entries of CoreCodes.GESTURES fit in one Long mask; a gesture
                // at index 64 or beyond is silently left unarmed.
                if (idx in 0 until 64) base = base or (1L shl idx)
                continue
            }
            // A sequence that resolves to a recognised gesture is armed under that gesture's bit;
            // anything else is armed under its own sequence code.
            val codes = VolumeSequence.parse(key) ?: continue
            when (val resolved = VolumeSequence.resolve(codes)) {
                is VolumeSequence.Resolved.Existing -> {
                    val idx = CoreCodes.GESTURES.indexOf(resolved.type)
                    if (idx in 0 until 64) base = base or (1L shl idx)
                }
                is VolumeSequence.Resolved.Sequence -> {
                    val c = KeyCodes.seqCode(resolved.keys)
                    when {
                        // seqCode is a Long; codes outside 0..127 set no bit, so such a sequence
                        // is never armed.
                        c in 0L until 64L -> seq[0] = seq[0] or (1L shl c.toInt())
                        c in 64L until 128L -> seq[1] = seq[1] or (1L shl (c - 64).toInt())
                    }
                }
                else -> Unit
            }
        }
        return longArrayOf(base, seq[0], seq[1])
    }

    /**
     * Starts streaming the ruleset into [cache] for the process lifetime, then runs a few
     * best-effort warm-up jobs in the background.
     */
    @Synchronized
    fun warmUp(context: Context) {
        // warmUp is synchronized and this flag is never reset, so at most one collector ever runs,
        // even if the stream later fails.
        if (cacheStarted) return
        val app = context.applicationContext as? PrivaRixApp ?: return
        // Set only after the context check, so a call with a context whose application is not a
        // PrivaRixApp leaves a later warmUp free to start the stream.
        cacheStarted = true
        scope.launch {
            try {
                app.ruleRepository.observeEnabled().collect { rules ->
                    cache = rules.groupBy { it.gestureType }
                    // Refresh the arm masks from the same value as the cache.
                    val mask = armedOf(cache!!.keys)
                    armed = mask
                    onArmedChanged?.invoke(mask[0], mask[1], mask[2])
                    DeviceStateMonitor.updateGravityListener()
                }
            } catch (e: Exception) {
                // Without the cache every gesture falls back to a repository query.
                Log.e(TAG, "rule cache stopped", e)
                // Once this runs the stream is not restarted, so later dispatches keep querying
                // the repository.
                cache = null
            }
        }
        // Empty jobs so the dispatcher's worker threads are started up front.
        repeat(2) {
            scope.launch { }
        }
        // Touching RuleRunner initialises the object off the dispatch path; runCatching keeps a
        // failing initialiser from surfacing here.
        scope.launch { runCatching { RuleRunner } }
        scope.launch { runCatching { VariableStore.init(app); ActionExecutor.Companion } }
    }

    /**
     * Uptime of the key event behind the next dispatch, or 0. [dispatch] consumes it for the
     * latency log.
     */
    @Volatile var firedAt = 0L

    /**
     * Fires the gesture for detector [code]. For VOLUME_SEQUENCE, [sequenceCode] selects the rule
     * key, which is cached in [seqKeys].
     */
    fun fireKey(context: Context, code: Long, sequenceCode: Long) {
        val type = CoreCodes.gesture(code) ?: return
        val sequenceKey = if (type == GestureType.VOLUME_SEQUENCE) {
            // seqKeys has 128 slots; a code outside that range drops the event instead of indexing
            // out of bounds.
            if (sequenceCode !in 0L until 128L) return
            // Concurrent callers may both compute the key for the same code, which is harmless
            // because they store the same value.
            seqKeys[sequenceCode.toInt()]
                ?: VolumeSequence.key(VolumeSequence.fromCode(sequenceCode) ?: return)
                    .also { seqKeys[sequenceCode.toInt()] = it }
        } else type.name
        dispatch(context, type, ruleKey = sequenceKey)
    }

    fun dispatch(context: Context, type: GestureType, instant: Boolean = false, ruleKey: String = type.name) {
        val app = context.applicationContext as? PrivaRixApp ?: return
        DeviceStateMonitor.ensureStarted(app)

        // Trigger label for the log lines, resolved only when a line is written.
        val label = { c: Context -> VolumeSequence.triggerLabel(c, ruleKey) }

        // Cached rules for this key, snapshotted before the coroutine starts.
        val cached = cache?.get(ruleKey)

        scope.launch {
            try {
                // An empty cached list also falls through to the repository, so a key with no
                // cached rules is re-checked against the repository on each dispatch instead of
                // being treated as having no rules.
                val rules = if (!cached.isNullOrEmpty()) cached else app.ruleRepository.getEnabledByGesture(ruleKey)

                if (instant) {
                    // An instant dispatch with no rules writes nothing to the dispatch log, unlike
                    // the normal path.
                    if (rules.isEmpty()) return@launch
                    DispatchLog.add(txt(R.string.log_instant, txt(type.stateRes)))
                } else if (rules.isEmpty()) {
                    DispatchLog.add(txt(R.string.log_no_rule, label))
                }

                // Time from the key event to the rules starting; firedAt is consumed here so it is
                // reported once, and an unset stamp is skipped.
                val tapAt = firedAt
                // Cleared even when no rule matched, so a stale stamp cannot be attributed to a
                // later dispatch.
                firedAt = 0L
                if (tapAt > 0) {
                    // For example a key event stamped at uptime 10 000 ms and rules starting at 10
                    // 042 ms logs detect->rules=42ms.
                    val detectMs = SystemClock.uptimeMillis() - tapAt
                    Log.i("FMD.Latency", "$ruleKey detect->rules=${detectMs}ms rules=${rules.size} cached=${!cached.isNullOrEmpty()}")
                }

                for (rule in rules) {
                    // Each rule runs in its own child coroutine, so rules start in parallel and a
                    // slow rule does not delay the next one.
                    launch {
                        // Every rule gets the same trigger value: the rule key, which for volume
                        // sequences includes the sequence, not just the gesture name.
                        RuleRunner.runRule(app, rule, mapOf("trigger" to ruleKey))
                    }
                }
            } catch (e: Exception) {
                // Show the failure in the dispatch log as well.
                DispatchLog.add(txt(R.string.log_error, label, e.message ?: e.javaClass.simpleName))
                Log.e(TAG, "dispatch $ruleKey failed", e)
            }
        }
    }

    /**
     * Dispatches a system trigger of [type]. A rule runs only if [TriggerMatcher] matches its
     * trigger against the event's [values].
     */
    fun dispatchSystem(context: Context, type: GestureType, values: Map<String, String>) {
        val app = context.applicationContext as? PrivaRixApp ?: return
        scope.launch {
            try {
                // System triggers always query the repository and bypass the cache, because each
                // rule's trigger must be matched against the event values.
                val rules = app.ruleRepository.getEnabledByGesture(type.name)
                    .filter { TriggerMatcher.matches(type, app.ruleRepository.parseTrigger(it), values) }
                if (rules.isEmpty()) return@launch

                // Started only when at least one rule matched, so unmatched system events do not
                // start the monitor.
                DeviceStateMonitor.ensureStarted(app)
                DispatchLog.add(txt(R.string.log_system_trigger, txt(type.labelRes)))

                for (rule in rules) {
                    // The event values are passed through, with "trigger" set last so it overrides
                    // any "trigger" entry in values.
                    launch { RuleRunner.runRule(app, rule, values + ("trigger" to type.name)) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "dispatchSystem $type failed", e)
            }
        }
    }

    /**
     * Loads the rule [id] from the repository and runs it with [values]. A disabled rule is
     * skipped when [onlyIfEnabled] is set.
     */
    fun runRuleById(context: Context, id: Long, values: Map<String, String>, onlyIfEnabled: Boolean = true) {
        val app = context.applicationContext as? PrivaRixApp ?: return
        scope.launch {
            try {
                val rule = app.ruleRepository.getById(id) ?: return@launch
                // With onlyIfEnabled false a disabled rule still runs.
                if (onlyIfEnabled && !rule.enabled) return@launch
                DeviceStateMonitor.ensureStarted(app)
                DispatchLog.add(txt(R.string.log_rule_started, rule.name))
                RuleRunner.runRule(app, rule, values)
            } catch (e: Exception) {
                Log.e(TAG, "runRuleById $id failed", e)
            }
        }
    }

    /**
     * Runs [actions] directly, without loading a saved rule, with a `trigger` of `"MANUAL"`.
     */
    fun runRuleNow(
        context: Context,
        ruleName: String,
        actions: List<GestureAction>,
        localVars: List<Variable> = emptyList(),
        options: RuleOptions = RuleOptions(),
        ruleId: Long = 0,
    ) {
        val app = context.applicationContext as? PrivaRixApp ?: return
        DeviceStateMonitor.ensureStarted(app)
        scope.launch {
            // This launch has no try/catch; an exception from run escapes the coroutine and goes
            // to the scope's handling, not the dispatch log.
            RuleRunner.run(app, actions, RunContext(
                ruleId,
                ruleName,
                options,
                VarScope(localVars),
                mapOf("trigger" to "MANUAL"),
            ))
        }
    }
}
