/*
 * Connects this app to a screen reader in both directions. Outbound requests go through send,
 * which calls the reader directly on the main thread when both share this package. Otherwise it
 * sends an ordered broadcast to the reader package and waits up to 2000 ms for its result code.
 * runAction and speak only build the intents for send. Inbound, installLocalRule hands the reader
 * a callback that runs rules through runRuleFor. The RES_ codes describe outcomes in both
 * directions, and errorRes and statusRes turn them into string resources.
 */
package com.privarix.app.interop

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bralavan.screenreader.interop.Interop
import com.bralavan.screenreader.service.MixMode
import com.privarix.app.R
import com.privarix.app.PrivaRixApp
import com.privarix.app.engine.RuleRunner
import com.privarix.app.util.RuleDispatcher
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Link to the screen reader: direct calls when the reader runs in this process, ordered
 * broadcasts guarded by a 2s timeout otherwise, and an inbound handler that runs rules
 * on the reader's request ([installLocalRule]).
 */
object ReaderLink {
    const val ACTION_READER = "com.bralavan.screenreader.action.READER"
    const val ACTION_SPEAK = "com.bralavan.screenreader.action.SPEAK"
    const val EXTRA_ACTION = "action"
    const val EXTRA_TEXT = "text"
    const val EXTRA_QUEUE = "queue"
    const val SPEAK_FLUSH = "FLUSH"
    const val SPEAK_QUEUE = "QUEUE"

    /**
     * Result codes returned by send, direct and runRuleFor; RES_READER_OFF also stands for a
     * broadcast that got no result within the timeout.
     */
    const val RES_DONE = 1
    const val RES_DISABLED = 2
    const val RES_READER_OFF = 3
    const val RES_NOT_FOUND = 4
    const val RES_BAD = 5

    val READER_PKG = "com.bralavan.mix"

    val PERMISSION = "com.bralavan.permission.LINK"

    val ACTIONS: List<String> = listOf(
        "NEXT", "PREV", "FIRST", "LAST", "ACTIVATE", "LONG_PRESS", "READ_TOP", "READ_NEXT",
        "STOP_SPEECH", "REPEAT", "SPELL", "DESCRIBE", "COPY_LAST", "COPY_FOCUSED", "SCROLL_FORWARD",
        "SCROLL_BACKWARD", "GRAN_NEXT", "GRAN_PREV", "RATE_UP", "RATE_DOWN", "TOGGLE_SOUNDS"
    )

    // --- gesture-commander actions and extras ---
    const val ACTION_RUN_RULE = "com.privarix.app.action.RUN_RULE"
    const val ACTION_TOGGLE_CHAT = "com.privarix.app.action.TOGGLE_VOICE_CHAT"
    const val ACTION_TOGGLE_LIVE = "com.privarix.app.action.TOGGLE_LIVE"
    const val EXTRA_RULE_ID = "rule_id"
    const val EXTRA_RULE_NAME = "rule_name"

    /**
     * Cancellation is rethrown so a cancelled caller is not reported as RES_BAD; any other
     * exception from Interop.handle becomes RES_BAD. A missing queue extra counts as true.
     */
    private suspend fun direct(i: Intent): Int = try {
        withContext(Dispatchers.Main.immediate) {
            Interop.handle(
                i.action,
                i.getStringExtra(EXTRA_ACTION),
                i.getStringExtra(EXTRA_TEXT),
                i.getBooleanExtra(EXTRA_QUEUE, true),
                true,
            )
        }
    } catch (e: CancellationException) { throw e } catch (e: Exception) {
        Log.w("FMD.ReaderLink", "direct", e); RES_BAD
    }

    /**
     * Unknown or null names fall through to the same label as NEXT, which has no branch of its
     * own.
     */
    fun actionLabel(action: String?): Int = when (action) {
        "PREV" -> R.string.srl_a_prev
        "FIRST" -> R.string.srl_a_first
        "LAST" -> R.string.srl_a_last
        "ACTIVATE" -> R.string.srl_a_activate
        "LONG_PRESS" -> R.string.srl_a_long_press
        "READ_TOP" -> R.string.srl_a_read_top
        "READ_NEXT" -> R.string.srl_a_read_next
        "STOP_SPEECH" -> R.string.srl_a_stop
        "REPEAT" -> R.string.srl_a_repeat
        "SPELL" -> R.string.srl_a_spell
        "DESCRIBE" -> R.string.srl_a_describe
        "COPY_LAST" -> R.string.srl_a_copy_last
        "COPY_FOCUSED" -> R.string.srl_a_copy_focused
        "SCROLL_FORWARD" -> R.string.srl_a_scroll_fwd
        "SCROLL_BACKWARD" -> R.string.srl_a_scroll_back
        "GRAN_NEXT" -> R.string.srl_a_gran_next
        "GRAN_PREV" -> R.string.srl_a_gran_prev
        "RATE_UP" -> R.string.srl_a_rate_up
        "RATE_DOWN" -> R.string.srl_a_rate_down
        "TOGGLE_SOUNDS" -> R.string.srl_a_toggle_sounds
        else -> R.string.srl_a_next
    }

    /**
     * Only RES_DISABLED and RES_NOT_FOUND get their own messages; every other code, including
     * RES_BAD and RES_DONE, maps to the reader-off message.
     */
    fun errorRes(code: Int): Int = when (code) {
        RES_DISABLED -> R.string.srl_err_disabled
        RES_NOT_FOUND -> R.string.srl_err_missing
        else -> R.string.srl_err_off
    }

    /**
     * The context is not used; the status comes only from MixMode.isRunning().
     */
    fun running(c: Context): Boolean = MixMode.isRunning()

    fun installed(c: Context): Boolean = true

    suspend fun send(context: Context, intent: Intent): Int {
        if (!installed(context)) return RES_NOT_FOUND
        // Reader runs in this process: call it directly.
        if (READER_PKG == context.packageName &&
            (intent.action == ACTION_READER || intent.action == ACTION_SPEAK)
        ) return direct(intent)
        // This changes the caller's intent in place, pinning delivery to the reader package and
        // adding the sender's package as "from".
        intent.setPackage(READER_PKG).putExtra("from", context.packageName)
        // If no result arrives within 2000 ms the block yields null, which the elvis turns into
        // RES_READER_OFF.
        return withTimeoutOrNull(2000) {
            suspendCancellableCoroutine<Int> { cont ->
                try {
                // The final receiver runs on the main looper after the broadcast has been
                // delivered. It reports the result code the receivers leave, starting from the 0
                // passed here.
                context.sendOrderedBroadcast(
                    intent, PERMISSION,
                    object : BroadcastReceiver() {
                        override fun onReceive(ctx: Context, i: Intent) {
                            // The isActive check stops a late result from resuming a coroutine
                            // that the timeout has already cancelled.
                            if (cont.isActive) cont.resume(resultCode)
                        }
                    },
                    Handler(Looper.getMainLooper()), 0, null, null
                )
                } catch (e: Exception) {
                    Log.w("FMD.ReaderLink", "send", e)
                    // A failed send resolves at once as RES_BAD instead of waiting out the 2000
                    // ms.
                    if (cont.isActive) cont.resume(RES_BAD)
                }
            }
        } ?: RES_READER_OFF
    }

    suspend fun runAction(context: Context, action: String): Int =
        send(context, Intent(ACTION_READER).putExtra("action", action))

    /**
     * Text is cut to its first 4000 characters, so a 5000-character string sends only 4000.
     */
    suspend fun speak(context: Context, text: String, queue: Boolean): Int =
        send(
            context,
            Intent(ACTION_SPEAK)
                .putExtra(EXTRA_TEXT, text.take(4000))
                .putExtra(EXTRA_QUEUE, queue)
        )

    /** Runs the rule matching [id] or [name]; RES_NOT_FOUND when none matches. */
    suspend fun runRuleFor(app: PrivaRixApp, id: String?, name: String?): Int =
        try {
            // Null id or name become empty strings before the lookup.
            val rule = RuleRunner.findRule(app, id.orEmpty(), name.orEmpty())
            if (rule != null) {
                // The rule is dispatched by the found rule's own id, tagged with trigger
                // SCREEN_READER; RES_DONE means dispatch was started, not that the rule succeeded.
                RuleDispatcher.runRuleById(app, rule.id, mapOf("trigger" to "SCREEN_READER"), false)
                RES_DONE
            } else {
                RES_NOT_FOUND
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            Log.w("FMD.ReaderLink", "run rule", e); RES_BAD
        }

    fun installLocalRule(app: PrivaRixApp) {
        // Each request launches in a new IO scope not tied to any lifecycle, so done is called on
        // an IO thread. An id of 0 or below is passed as an empty string, leaving the name to
        // match; id 7 becomes "7".
        Interop.localRule = { id, name, done ->
            CoroutineScope(Dispatchers.IO).launch {
                done(runRuleFor(app, if (id > 0) id.toString() else "", name))
            }
        }
    }

    /** String resource describing the reader's status. */
    fun statusRes(c: Context): Int = when {
        // The installed check comes first, so a missing reader is reported before its running
        // state is asked.
        !installed(c) -> R.string.srl_status_missing
        running(c) -> R.string.srl_status_running
        else -> R.string.srl_status_off
    }
}
