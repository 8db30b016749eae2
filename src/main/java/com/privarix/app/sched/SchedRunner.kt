/*
 * Carries out a stored task once its time comes. fireFromTimer looks the task up in SchedStore,
 * updates the store, and then run dispatches on the action. Reminders and prompts are posted as a
 * notification and spoken, and calls and apps are started through start. Rules and play requests
 * go out as a broadcast, and unread messages are read aloud. Every path ends in speak, which calls
 * the done callback once the engine finishes, fails or times out. numberFor and appIntent compare
 * names through SchedParse.norm, so letter variants and case do not block a match.
 */
package com.privarix.app.sched

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.privarix.app.R
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs a task when its alarm or timer fires: drops a one-time task (or moves a daily one to
 * tomorrow) first, so a second firing of the same instant finds nothing, then does the action and
 * speaks it. [fireFromTimer]'s callback is called exactly once, when the work is over.
 */
object SchedRunner {
    /**
     * Notification channel id, created on every notify call on API 26 and up.
     */
    private const val CH = "fmd_sched_go"
    /**
     * Utterance id passed to the speech engine; the progress listener ends on any utterance and
     * does not check it.
     */
    private const val UTTER = "fmd_sched"
    /** Longest wait for the speech engine before the callback is called anyway. */
    private const val SPEAK_MAX_MS = 30_000L

    /**
     * The speech engine is created, and later shut down, on the main thread through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    fun fireFromTimer(c: Context, id: Int, fireAt: Long, done: () -> Unit) {
        // finish can be reached from the catch as well as the speech path; the flag lets done run
        // only on the first call.
        val once = AtomicBoolean(false)
        val finish = { if (once.compareAndSet(false, true)) done() }
        try {
            val t = SchedStore.get(c, id)
            // Gone (cancelled, or already run by the other of alarm and timer), or a stale alarm
            // of a daily task that has moved on since.
            if (t == null || (fireAt != 0L && t.daily && fireAt != t.atMillis)) { finish(); return }
            // The store is updated before the action runs, so even if the action throws, the task
            // is already removed or moved on.
            if (t.daily) {
                // Passes the later of now and the task's stored instant, so a late firing is
                // measured from the present.
                val next = Scheduler.nextDaily(t, maxOf(System.currentTimeMillis(), t.atMillis))
                SchedStore.put(c, next)
                // The next daily instant is stored before it is armed.
                Scheduler.arm(c, next)
            } else SchedStore.remove(c, id)
            // From here run owns finish: every branch ends in speak or start, which pass it on.
            run(c, t, finish)
        } catch (e: Exception) {
            finish()
        }
    }

    private fun run(c: Context, t: SchedTask, done: () -> Unit) {
        // Resource formatter handed to SchedSay.describe for the spoken description.
        val r = { id: Int, a: Array<out Any> -> c.getString(id, *a) }
        when (t.act) {
            SchedParse.Act.REMIND -> {
                val text = c.getString(R.string.fmd_sched_remind_say) + " " + t.target
                notify(c, t, text, null)
                speak(c, text, done)
            }
            SchedParse.Act.CALL -> {
                val number = numberFor(c, t.target)
                // With no number found, the task ends with a spoken message naming the target, and
                // nothing is dialed.
                if (number == null) { speak(c, c.getString(R.string.fmd_sched_no_contact) + " " + t.target, done); return }
                val call = ContextCompat.checkSelfPermission(c, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                // Without the call permission, the dialer opens with the number filled in instead
                // of placing the call.
                val i = Intent(if (call) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))
                start(c, t, i, SchedSay.describe(t, r), done)
            }
            SchedParse.Act.OPEN_APP -> {
                val i = appIntent(c, t.target)
                if (i == null) speak(c, c.getString(R.string.fmd_sched_no_app) + " " + t.target, done)
                else start(c, t, i, SchedSay.describe(t, r), done)
            }
            SchedParse.Act.RUN_RULE, SchedParse.Act.PLAY -> {
                // The rule runs through the engine's own receiver, found by its name.
                c.sendBroadcast(Intent("com.privarix.app.NOTIF_BUTTON").setPackage(c.packageName)
                    .putExtra("rule_name", t.target))
                speak(c, c.getString(R.string.fmd_sched_speak) + " " + t.label.ifBlank { t.target }, done)
            }
            // unreadMessages never returns an empty string: no messages, or a failed query, yields
            // the no-messages text.
            SchedParse.Act.READ_MSGS -> speak(c, unreadMessages(c), done)
            SchedParse.Act.PROMPT -> {
                notify(c, t, t.target, null)
                speak(c, t.target, done)
            }
        }
    }

    /** Starts [i]; where a start from the background is refused, a notification offers it. */
    private fun start(c: Context, t: SchedTask, i: Intent, text: String, done: () -> Unit) {
        // Needed because c may not be an activity, and starting an activity from another kind of
        // context requires a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the start is refused, the intent is kept as the notification's tap action, and the
        // spoken text asks for a tap.
        try { c.startActivity(i) } catch (e: Exception) {
            notify(c, t, c.getString(R.string.fmd_sched_tap_text) + " " + text, i)
            speak(c, c.getString(R.string.fmd_sched_tap_say) + " " + text, done)
            return
        }
        speak(c, c.getString(R.string.fmd_sched_speak) + " " + text, done)
    }

    private fun notify(c: Context, t: SchedTask, text: String, tap: Intent?) {
        try {
            val nm = c.getSystemService(NotificationManager::class.java) ?: return
            // Creating a channel with an id that already exists does not add a second one, so this
            // can run on every call.
            if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(
                NotificationChannel(CH, c.getString(R.string.fmd_sched_channel_go), NotificationManager.IMPORTANCE_HIGH))
            val b = NotificationCompat.Builder(c, CH)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(c.getString(if (tap != null) R.string.fmd_sched_tap_title else R.string.fmd_sched_title))
                .setContentText(text).setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
            // Using the task id as the request code keeps one pending intent per task;
            // FLAG_UPDATE_CURRENT replaces its intent on a later notice.
            if (tap != null) b.setContentIntent(PendingIntent.getActivity(c, t.id, tap,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            // Each task gets its own notification id, so a later notice for the same task replaces
            // the earlier one.
            nm.notify(7000 + t.id, b.build())
        } catch (e: Exception) {}
    }

    /** Speaks [text] with the phone's speech engine, then calls [done] (at the latest after [SPEAK_MAX_MS]). */
    fun speak(c: Context, text: String, done: () -> Unit) {
        // end can be reached from the init callback, the listener, the catch and the timeout; only
        // the first call does anything.
        val once = AtomicBoolean(false)
        var tts: TextToSpeech? = null
        val end = {
            if (once.compareAndSet(false, true)) {
                // Shutdown is posted to the main thread because end may run on the engine's
                // callback thread.
                main.post { try { tts?.shutdown() } catch (e: Exception) {} }
                done()
            }
        }
        main.post {
            try {
                // The engine starts asynchronously, so speaking can only begin inside this init
                // callback.
                tts = TextToSpeech(c.applicationContext) { status ->
                    val engine = tts
                    if (status != TextToSpeech.SUCCESS || engine == null) { end(); return@TextToSpeech }
                    engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {}
                        override fun onDone(utteranceId: String?) { end() }
                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) { end() }
                    })
                    // QUEUE_FLUSH drops anything already queued; a failed speak call ends at once
                    // rather than waiting for the timeout.
                    if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTER) != TextToSpeech.SUCCESS) end()
                }
            } catch (e: Exception) { end() }
            // The timeout is set whatever happened above, so done runs within SPEAK_MAX_MS even if
            // the engine never reports back.
            main.postDelayed({ end() }, SPEAK_MAX_MS)
        }
    }

    /** The first phone number of the contact whose name holds [name]; digits are taken as a number. */
    private fun numberFor(c: Context, name: String): String? {
        // Example: "+1 (23) 4-5" holds only digits and separators, so it becomes "+12345" and no
        // contact lookup happens.
        if (name.isNotBlank() && name.all { it.isDigit() || it in "+ -()" }) return name.filter { it.isDigit() || it == '+' }
        // Without the contacts permission there is no lookup, and the caller speaks its no-contact
        // message.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null
        val q = SchedParse.norm(name)
        return try {
            c.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, null)?.use { cur ->
                var hit: String? = null
                // Stops at the first row whose normalized name equals or contains the query, in
                // the provider's row order; rows with no name are skipped.
                while (cur.moveToNext() && hit == null) {
                    val n = SchedParse.norm(cur.getString(0) ?: continue)
                    if (n == q || n.contains(q)) hit = cur.getString(1)
                }
                hit
            }
        } catch (e: Exception) { null }
    }

    /** The launcher activity whose label matches [name]. */
    private fun appIntent(c: Context, name: String): Intent? {
        val pm = c.packageManager
        val q = SchedParse.norm(name)
        val all = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        // An exact normalized label wins over a label that only contains the query.
        val hit = all.firstOrNull { SchedParse.norm(it.loadLabel(pm).toString()) == q }
            ?: all.firstOrNull { SchedParse.norm(it.loadLabel(pm).toString()).contains(q) }
            ?: return null
        // The launch intent of the matched app's package, which can be null.
        return pm.getLaunchIntentForPackage(hit.activityInfo.packageName)
    }

    /** The unread text messages as one spoken text. */
    private fun unreadMessages(c: Context): String {
        val lines = try {
            // Only unread inbox rows, newest first, and at most ten of them.
            c.contentResolver.query(Uri.parse("content://sms/inbox"), arrayOf("address", "body"),
                "read = 0", null, "date DESC")?.use { cur ->
                val out = ArrayList<String>()
                while (cur.moveToNext() && out.size < 10)
                    out.add(c.getString(R.string.fmd_sched_msg_line) + " " + cur.getString(0).orEmpty() + ": " + cur.getString(1).orEmpty())
                out
            }
        } catch (e: Exception) { null }
        // An empty result and a failed query, including one refused for lack of permission, both
        // give the no-messages text.
        return if (lines.isNullOrEmpty()) c.getString(R.string.fmd_sched_no_msgs) else lines.joinToString(". ")
    }
}
