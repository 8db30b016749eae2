/*
 * Bridges this screen reader with the two editions whose packages are held in FMD_MAX and
 * FMD_LITE. Inbound requests reach handle, which checks readiness and the external flag, then
 * speaks text or runs a named rule through Core. Outbound, sendToFmd and toggleLive send an
 * ordered broadcast restricted to holders of PERMISSION. Each reports exactly one result code
 * through a callback, guarded by a timeout on the main looper. fmd and rules find installed
 * editions and read each one's rules from its content provider, and statusText turns the editions
 * into display lines.
 */
package com.bralavan.screenreader.interop

import android.app.Activity
import android.content.Context
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

internal object Interop {

    /* ── Visibility and link ───────────────────────────────────────── */

    /** Permission a linked app must hold; outbound broadcasts require it of their receiver. */
    val PERMISSION = "com.bralavan.permission.LINK"

    /** Package of the Max edition, the only target of the Live and Chat toggles. */
    @Volatile
    var FMD_MAX = "com.privarix.app"

    /** Package of the Lite edition. */
    @Volatile
    var FMD_LITE = "com.privarix.app.lite"

    /* ── Inbound contract ──────────────────────────────────────────── */

    const val ACTION_SPEAK = "com.bralavan.screenreader.action.SPEAK"

    /**
     * Runs the rule named in EXTRA_ACTION through Core.runNamed; a missing name is passed as an
     * empty string.
     */
    const val ACTION_READER = "com.bralavan.screenreader.action.READER"

    /**
     * handle keeps at most the first 4000 characters of this text.
     */
    const val EXTRA_TEXT = "text"

    /**
     * InteropReceiver treats a missing extra as true.
     */
    const val EXTRA_QUEUE = "queue"

    const val EXTRA_ACTION = "action"

    /** Result codes returned by [handle] and passed to the callback of [sendToFmd]. */
    const val RES_DONE = 1
    /**
     * Also returned when Core isn't ready, not only when external use is off.
     */
    const val RES_DISABLED = 2
    /**
     * sendToFmd reuses this code when no edition is found or its two-second wait runs out.
     */
    const val RES_READER_OFF = 3
    const val RES_NOT_FOUND = 4
    const val RES_BAD = 5

    const val ACTION_TOGGLE_CHAT = "com.privarix.app.action.TOGGLE_VOICE_CHAT"

    const val ACTION_TOGGLE_LIVE = "com.privarix.app.action.TOGGLE_LIVE"

    /** Max isn't installed. */
    const val LIVE_NO_MAX = -1

    /** Max doesn't hold [PERMISSION], didn't answer in time, or answered with code 0. */
    const val LIVE_OLD_MAX = -2

    /** Minimum code passed to [toggleLive] for the Live toggle. */
    const val LIVE_MIN_CODE = 117L

    /** Minimum code passed to [toggleLive] for the Voice Chat toggle. */
    const val CHAT_MIN_CODE = 121L

    /* ── Outbound contract (send a rule to FM) ─────────────────────── */

    const val ACTION_RUN_RULE = "com.privarix.app.action.RUN_RULE"

    /**
     * ACTION_RUN_RULE carries these two extras plus a "from" extra naming the sending package.
     */
    const val EXTRA_RULE_NAME = "rule_name"

    const val EXTRA_RULE_ID = "rule_id"

    /* ── Installed-editors resolution ──────────────────────────────── */

    /** Installed editions, Max first, with their version names. */
    fun fmd(context: Context): List<Fmd> = listOf(FMD_MAX, FMD_LITE).mapNotNull { pkg ->
        try {
            // getPackageInfo throws for a package that isn't installed, so the catch drops that
            // edition. A null versionName becomes empty. Max stays first because of the list
            // order, and sendToFmd relies on that order when it picks a default.
            Fmd(pkg, context.packageManager.getPackageInfo(pkg, 0).versionName.orEmpty(), pkg == FMD_MAX)
        } catch (_: Exception) {
            null
        }
    }

    /** Whether [pkg] holds [PERMISSION]. */
    fun hasLink(context: Context, pkg: String): Boolean =
        context.packageManager.checkPermission(PERMISSION, pkg) == PackageManager.PERMISSION_GRANTED

    /** An installed edition: its package, version name, and whether it is Max. */
    class Fmd(val pkg: String, val version: String, val max: Boolean)

    /* ── Handling (the receiver) ───────────────────────────────────── */

    /**
     * Handle an inbound action and return one of the RES_* codes. Actions from other apps
     * are only taken when the "allow_external" flag is set.
     */
    fun handle(action: String?, activity: String?, text: String?, queue: Boolean, local: Boolean): Int {
        /**
         * Local requests skip the allow_external check. Requests from other apps need Core ready
         * and that flag set, or they get RES_DISABLED.
         */
        if (!Core.ready || (!local && !Core.flag("allow_external"))) return RES_DISABLED
        /**
         * The service is only tested for presence, before the action is even looked at.
         */
        ReaderService.instance ?: return RES_READER_OFF

        return when (action) {
            ACTION_READER -> if (Core.runNamed(activity.orEmpty())) RES_DONE else RES_BAD

            ACTION_SPEAK -> {
                // The text is cut to 4000 characters first. If what remains is blank, the inline
                // ifBlank lambda returns RES_BAD from handle itself, so a null or "   " text never
                // reaches Core.speak.
                val body = text.orEmpty().take(4000).ifBlank { return RES_BAD }
                Core.speak(body, queue, false); RES_DONE
            }

            else -> RES_BAD
        }
    }

    /** Rules offered by every installed edition, merged; disabled rules stay listed. An
     *  edition whose rules can't be read is logged and skipped. */
    fun rules(context: Context): List<Rule> {
        val list = ArrayList<Rule>()
        for (editor in fmd(context)) {
            try {
                val cursor = context.contentResolver.query(
                    Uri.parse("content://${editor.pkg}.interop/rules"), null, null, null, null
                ) ?: continue

                cursor.use { c ->
                    val iId = c.getColumnIndex("_id")
                    val iName = c.getColumnIndex("name")
                    val iOn = c.getColumnIndex("enabled")
                    while (c.moveToNext()) {
                        // With no enabled column (index -1), every rule counts as enabled.
                        // Otherwise any nonzero value counts as enabled.
                        list.add(Rule(c.getLong(iId), c.getString(iName).orEmpty(), iOn < 0 || c.getInt(iOn) != 0, editor.pkg))
                    }
                }
            } catch (e: Exception) {
                // Rows already added from this edition stay in the list.
                Log.w(TAG, "rules ${editor.pkg}", e)
            }
        }
        return list
    }

    /** Run one rule in FM. A blank [pkg] picks the first installed edition. [done] receives
     *  FM's result code, [RES_READER_OFF] when no edition is found or none answers within
     *  two seconds, or [RES_BAD] when sending fails. */
    fun sendToFmd(context: Context, pkg: String, ruleId: Long, ruleName: String, done: (Int) -> Unit) {
        // A blank pkg becomes null, so the elvis falls back to the first installed edition, which
        // is Max when present. A nonblank pkg is used as given.
        val target = pkg.ifBlank { null } ?: fmd(context).firstOrNull()?.pkg

        // This outcome is reported directly on the caller's thread.
        if (target == null) {
            done(RES_READER_OFF)
        } else {
            /* The target is this app itself: run the rule in-process and post its result
             * to the main looper. */
            val local = localRule
            // Reads the volatile runner once, so the null check and the call see the same value.
            if (local != null && target == context.packageName) {
                try {
                    // Posting the runner's result keeps done on the main looper, whatever thread
                    // the runner answers from.
                    local(ruleId, ruleName) { main.post { done(it) } }
                } catch (e: Exception) {
                    Log.w(TAG, "local", e)
                    done(RES_BAD)
                }
                return
            }

            // answered is only touched by main-looper code: the posted send, its result receiver
            // and the timeout. The first of these to run reports, and the others then do nothing.
            var answered = false
            val timeout = Runnable {
                if (!answered) {
                    answered = true
                    done(RES_READER_OFF)
                }
            }

            // Sending from the main looper puts the send, the receiver and the timeout on one
            // thread.
            main.post {
                try {
                    val intent = Intent(ACTION_RUN_RULE)
                        .setPackage(target)
                        .putExtra(EXTRA_RULE_ID, ruleId)
                        .putExtra(EXTRA_RULE_NAME, ruleName)
                        .putExtra("from", context.packageName)

                    // Only receivers holding PERMISSION get the broadcast. The final receiver
                    // below runs afterwards with whatever code they set, starting from
                    // RESULT_CANCELED (0).
                    context.sendOrderedBroadcast(
                        intent,
                        PERMISSION,
                        object : BroadcastReceiver() {
                            override fun onReceive(ctx: Context, intent: Intent) {
                                if (answered) return
                                answered = true
                                main.removeCallbacks(timeout)
                                // A target that sets no code yields 0 here. toggleLive maps that
                                // same case to LIVE_OLD_MAX instead.
                                done(resultCode)
                            }
                        },
                        main,
                        Activity.RESULT_CANCELED,
                        null,
                        null,
                    )
                    // The timer starts only once the send call returns. If the send throws, the
                    // catch reports instead.
                    main.postDelayed(timeout, 2_000L)
                } catch (e: Exception) {
                    Log.w(TAG, "send", e)

                    if (!answered) {
                        answered = true
                        done(RES_BAD)
                    }
                }
            }
        }
    }

    /** A rule as offered by an editor — enough to pick and label one. */
    class Rule(val id: Long, val name: String, val enabled: Boolean, val pkg: String)

    /**
     * Ask Max to toggle Voice Chat or Live; both go through the same [toggleLive].
     *
     * @param done `(LIVE_NO_MAX, null)` when Max isn't installed, `(LIVE_OLD_MAX, null)` when
     *  it lacks [PERMISSION] or doesn't answer within four seconds, `(RES_BAD, null)` when
     *  sending fails, else Max's result code (0 turned into [LIVE_OLD_MAX]) and result data.
     */
    fun toggleChat(context: Context, done: (Int, String?) -> Unit) =
        toggleLive(context, ACTION_TOGGLE_CHAT, CHAT_MIN_CODE, done)

    fun toggleLive(context: Context, done: (Int, String?) -> Unit) =
        toggleLive(context, ACTION_TOGGLE_LIVE, LIVE_MIN_CODE, done)

    /**
     * Follows the same pattern as sendToFmd, but always targets FMD_MAX, waits four seconds and
     * maps results differently.
     */
    fun toggleLive(context: Context, action: String, minCode: Long, done: (Int, String?) -> Unit) {
        val max = try {
            context.packageManager.getPackageInfo(FMD_MAX, 0)
        } catch (e: Exception) {
            null
        }
        /**
         * A missing Max is reported at once, on the caller's thread.
         */
        if (max == null) {
            done(LIVE_NO_MAX, null)
            return
        }

        if (Build.VERSION.SDK_INT >= 28) {
            max.longVersionCode
        }

        /**
         * The broadcast only reaches receivers holding PERMISSION, so without it LIVE_OLD_MAX is
         * reported and nothing is sent.
         */
        if (!hasLink(context, FMD_MAX)) {
            done(LIVE_OLD_MAX, null)
            return
        }

        /**
         * Ensures a late reply after the timeout, or a timeout after a reply, reports nothing
         * more.
         */
        var answered = false
        val timeout = Runnable {
            if (!answered) {
                answered = true
                done(LIVE_OLD_MAX, null)
            }
        }

        main.post {
            try {
                val intent = Intent(action).setPackage(FMD_MAX)
                    .putExtra("from", context.packageName)

                context.sendOrderedBroadcast(
                    intent, PERMISSION,
                    object : BroadcastReceiver() {
                        override fun onReceive(ctx: Context, intent: Intent) {
                            if (answered) return

                            answered = true
                            main.removeCallbacks(timeout)

                            val code = resultCode
                            // Code 0 means no receiver changed the initial RESULT_CANCELED, and it
                            // becomes LIVE_OLD_MAX. A reply of 1 passes through as 1. resultData
                            // is whatever the target set, otherwise null.
                            done(if (code == Activity.RESULT_CANCELED) LIVE_OLD_MAX else code, resultData)
                        }
                    },
                    main, Activity.RESULT_CANCELED, null, null
                )
                main.postDelayed(timeout, 4_000L)
            } catch (e: Exception) {
                Log.w(TAG, "live", e)

                if (!answered) {
                    answered = true
                    // Send failures report RES_BAD, a RES_* code mixed in with the LIVE_* codes.
                    done(RES_BAD, null)
                }
            }
        }
    }

    /** One line per installed edition with its version, noting a missing link. */
    fun statusText(context: Context): String {
        val editors = fmd(context)
        // With no installed edition, the text is the single fmd_status_none string.
        if (editors.isEmpty()) return context.getString(R.string.fmd_status_none)

        return editors.joinToString("\n") { editor ->
            val version = context.getString(if (editor.max) R.string.fmd_edition_max else R.string.fmd_edition_lite)

            // Fills the installed template with the edition label and version name, for example
            // "<Max label> 2.1". A missing link appends the sentence separator and fmd_no_link.
            context.getString(R.string.fmd_status_installed, "$version ${editor.version}") +
                (if (hasLink(context, editor.pkg)) "" else context.getString(R.string.sep_sentence) + context.getString(R.string.fmd_no_link))
        }
    }

    private const val TAG = "FSR.Interop"

    /** In-process rule runner, used by [sendToFmd] when the target is this app. */
    @Volatile
    var localRule: ((Long, String, (Int) -> Unit) -> Unit)? = null

    /**
     * Carries every posted send, timeout and local result on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
}
