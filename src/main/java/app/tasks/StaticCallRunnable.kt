/*
 * Runs one of nineteen deferred calls chosen by an integer kind. Each call takes the two untyped
 * slots and casts them to the types its branch needs. The kind and both arguments are fixed at
 * construction and read only when run() executes. A slot holding the wrong type therefore fails
 * with ClassCastException at run time rather than when the object is built. Every kind outside 0
 * to 17 falls through to the store merge.
 */
package app.tasks

import adapter.LayoutHolder
import android.app.KeyguardManager
import android.app.job.JobParameters
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.media.AudioRecord
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.util.LongSparseArray
import android.webkit.PermissionRequest
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.room.C_2
import com.bralavan.screenreader.interop.Interop
import com.privarix.app.roles.browser.BrowserActivity
import com.privarix.app.roles.browser.BrowserOnCreateHandler
import com.privarix.app.roles.browser.ab.AbUpdateJob
import com.privarix.app.roles.call.CallAgentService
import com.privarix.app.roles.dialer.InCallActivity
import com.privarix.app.roles.home.HomeLauncherActivity
import com.privarix.app.shizuku.KeyEventUserService
import com.privarix.app.shortcuts.AsApps
import com.privarix.app.util.ActionExecutor
import com.privarix.app.util.UnlockActivity
import font.FontTarget
import kotlin.jvm.internal.r_2
import androidx.window.layout.WindowLayoutInfo
import store.StoreEntry
import store.StoreOps
import java.util.Random

/**
 * Runnable that performs one of several deferred two-argument calls, chosen by [kind].
 */
class StaticCallRunnable private constructor(
    @JvmField val kind: Int,
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?,
) : Runnable {

    /**
     * Fixes kind 6, so the context lands in firstArg and the notification in secondArg, which
     * matches the casts in that branch.
     */
    constructor(context: Context?, notification: StatusBarNotification?) : this(6, context, notification)

    /**
     * The parameter order differs from the primary constructor: the value given first becomes
     * secondArg, which most branches pass as the leading argument or receiver of their call.
     */
    constructor(secondArg: Any?, kind: Int, firstArg: Any?) : this(kind, firstArg, secondArg)

    override fun run() {
        when (kind) {
            0 -> {
                // From API 28 an async handler on the main looper is used, whose messages are not
                // held back by synchronization barriers; older versions fall back to a plain
                // main-thread handler.
                val handler = if (Build.VERSION.SDK_INT >= 28) Handler.createAsync(Looper.getMainLooper())
                    else Handler(Looper.getMainLooper())
                // Random extra delay on top of five seconds
                val nextInt = Random().nextInt(Math.max(1000, 1))
                // nextInt(1000) yields 0 to 999, so the context task runs between 5000 and 5999 ms
                // later; for example a draw of 250 gives a delay of 5250 ms.
                handler.postDelayed(ContextRunnable(firstArg as Context, 0), nextInt + 5000L)
            }
            1 -> {
                (secondArg as FontTarget).setTypeface(firstArg as Typeface)
            }
            2 -> {
                val consumer = secondArg as LayoutHolder
                // The layout info is handed straight to the holder's consumer field on whatever
                // thread runs this task.
                val info = firstArg as WindowLayoutInfo
                consumer.consumer.accept(info)
            }
            3 -> {
                val command = secondArg as Runnable
                val task = firstArg as C_2
                // Because a() sits in finally, it is called even when the command throws, and the
                // exception still propagates afterwards.
                try {
                    command.run()
                } finally {
                    task.a()
                }
            }
            4 -> {
                Interop.arAddCustomRun(
                    secondArg as r_2,
                    firstArg as Function1<String, Unit>,
                )
            }
            5 -> {
                Interop.arDelete(
                    secondArg as r_2,
                    firstArg as Function2<String, String, Unit>,
                )
            }
            // This is the branch the dedicated context-and-notification constructor targets, with
            // the context in firstArg and the notification in secondArg.
            6 -> {
                com.privarix.app.notif.NotifAnnounce.replyAs(
                    firstArg as android.content.Context,
                    secondArg as android.service.notification.StatusBarNotification,
                )
            }
            7 -> {
                BrowserOnCreateHandler.handlePermissionRequest(
                    secondArg as BrowserActivity,
                    firstArg as PermissionRequest,
                )
            }
            8 -> {
                AbUpdateJob.runJob(
                    secondArg as AbUpdateJob,
                    firstArg as JobParameters,
                )
            }
            9 -> {
                CallAgentService.readAudio(
                    secondArg as AudioRecord,
                    firstArg as CallAgentService,
                )
            }
            10 -> {
                InCallActivity.speak(
                    secondArg as TextView,
                    firstArg as CharSequence,
                )
            }
            11 -> {
                HomeLauncherActivity.launch(
                    secondArg as HomeLauncherActivity,
                    firstArg as String,
                )
            }
            12 -> {
                KeyEventUserService.readProcessOutput(
                    secondArg as Process,
                    firstArg as StringBuffer,
                )
            }
            13 -> {
                AsApps.refresh(
                    secondArg as SharedPreferences,
                    firstArg as Context,
                )
            }
            14 -> {
                ActionExecutor.runAction(
                    secondArg as ActionExecutor,
                    firstArg as String,
                )
            }
            15 -> {
                UnlockActivity.dismissKeyguard(
                    secondArg as UnlockActivity,
                    firstArg as KeyguardManager,
                )
            }
            16 -> {
                val host = secondArg as ComponentActivity
                val dispatcher = firstArg as OnBackPressedDispatcher
                host.addObserverForBackInvoker(dispatcher)
            }
            // Same as kind 3 with the slots swapped: here firstArg holds the command and secondArg
            // the object whose a() runs afterwards, even if the command throws.
            17 -> {
                val command = firstArg as Runnable
                val task = secondArg as C_2
                try {
                    command.run()
                } finally {
                    task.a()
                }
            }
            else -> {
                // Reached for every kind other than 0 to 17, so an unknown kind is treated as a
                // merge and fails only if the slots do not hold a StoreEntry and a
                // LongSparseArray.
                StoreOps.merge(
                    secondArg as StoreEntry,
                    firstArg as LongSparseArray<*>,
                )
            }
        }
    }
}
