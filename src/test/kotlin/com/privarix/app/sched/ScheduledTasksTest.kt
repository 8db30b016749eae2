/*
 * Tests the scheduler end to end. sayHello schedules a task the way the assistant's tool call
 * would, and tests follow it through SchedStore, the alarm held by AlarmManager's shadow, the
 * firing SchedService and its speech, the boot receiver and the tasks screen.
 * SchedRunner.fireFromTimer is called directly to fire a task for a given instant, and SchedParse
 * is checked on Arabic phrases against a fixed 09:00 clock. sayHello expects the store to hold
 * only the task it adds.
 */
package com.privarix.app.sched

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.SCREEN
import com.privarix.app.awaitToast
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class ScheduledTasksTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the current AlarmManager shadow.
     */
    private val am get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    /** The scheduler's alarms (the app's start sets others, such as the daily backup). */
    private val schedAlarms get() = am.scheduledAlarms.filter {
        shadowOf(it.operation).savedIntent.component?.className?.contains(".sched.") == true
    }

    /**
     * Advances the main looper's clock by one second, running anything due in that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** "say hello at 08:00" through the assistant's tools, as the assistant would run it. */
    private fun sayHello(): SchedTask {
        // localCall turns the sentence into a tool call; exec runs it and reports success in the
        // result's "ok" field.
        val call = SchedTools.localCall("say hello at 08:00")!!
        assertEquals(SchedTools.SCHEDULE, call.name)
        val res = SchedTools.exec(ctx, call)
        assertTrue(res.toString(), res.get("ok").asBoolean)
        // single() assumes the store held no task before this call.
        return SchedStore.all(ctx).single()
    }

    @Test
    fun sayHelloAt8IsStoredArmedAndSpeaksWhenItFires() {
        val t = sayHello()
        assertEquals(SchedParse.Act.REMIND, t.act)
        assertEquals("hello", t.target)
        assertEquals(8 to 0, t.hour to t.minute)
        val alarm = schedAlarms.single()
        // The alarm is set for the task's own instant.
        assertEquals(t.atMillis, alarm.triggerAtTime)

        // Firing the alarm sends its PendingIntent; after idling, the started service intent must
        // carry ACTION_FIRE.
        am.fireAlarm(alarm)
        idle()
        val started = shadowOf(ctx).nextStartedService
        assertEquals(SchedService.ACTION_FIRE, started.action)
        // The service is built from that same intent, so it handles the task that fired.
        val svc = Robolectric.buildService(SchedService::class.java, started).create().startCommand(0, 1).get()
        idle()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertNotNull(tts)
        // Speech can wait for engine start-up: if nothing has been spoken yet, the test reports a
        // successful start and idles so the queued line is said.
        if (shadowOf(tts).lastSpokenText == null) { shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS); idle() }
        assertTrue(shadowOf(tts).lastSpokenText, shadowOf(tts).lastSpokenText.endsWith("hello"))
        // A one-time task is gone once it has run, so a second firing of it does nothing.
        assertTrue(SchedStore.all(ctx).isEmpty())
        // With no work left the service stops itself.
        idle(); idle()
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }

    @Test
    fun afterBootTheTaskIsArmedAgain() {
        val t = sayHello()
        val am0 = ctx.getSystemService(AlarmManager::class.java)!!
        // Cancelling with the alarm's own PendingIntent removes it, as a reboot would.
        am0.cancel(schedAlarms.single().operation!!)
        assertTrue(schedAlarms.isEmpty())

        // The boot receiver must re-arm the stored task at its unchanged instant.
        SchedBootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(t.atMillis, schedAlarms.single().triggerAtTime)
    }

    @Test
    fun cancellingInTheScreenRemovesTheTaskAndItsAlarm() {
        sayHello()
        val a = Robolectric.buildActivity(ScheduledTasksActivity::class.java).setup().get()
        // A cancel button's description is the cancel label, a space, then text for its task, so
        // this prefix picks out a task's cancel button.
        val cancel = buttons(a.window.decorView).first {
            it.contentDescription?.startsWith(ctx.getString(R.string.fmd_sched_cancel_one) + " ") == true
        }
        assertTrue(cancel.performClick())
        assertTrue(SchedStore.all(ctx).isEmpty())
        assertTrue(schedAlarms.isEmpty())
        // The row must vanish too: once the task is gone, no button mentions "hello".
        assertTrue(buttons(a.window.decorView).none { it.contentDescription?.contains("hello") == true })
    }

    @Test
    fun aDailyTaskMovesToTomorrowWhenItFiresAndAStaleAlarmOfItIsIgnored() {
        val now = System.currentTimeMillis()
        // The task's instant is one second in the past, so firing it must move it to a later
        // instant rather than leave it due.
        val t = SchedTask(SchedStore.nextId(ctx), SchedParse.Act.REMIND, "water", now - 1000, true, 0L, 7, 30)
        SchedStore.put(ctx, t)
        var done = 0
        // fireFromTimer is given the instant the timer was set for; the callback runs once the
        // firing is handled.
        SchedRunner.fireFromTimer(ctx, t.id, t.atMillis) { done++ }
        val next = SchedStore.get(ctx, t.id)!!
        assertTrue(next.atMillis > now)
        assertEquals(next.atMillis, schedAlarms.single().triggerAtTime)
        // The old instant fires again (the timer after the alarm): nothing runs.
        SchedRunner.fireFromTimer(ctx, t.id, t.atMillis) { done++ }
        // The old instant no longer matches the stored one, so the callback count stays at 1 and
        // the task is unchanged.
        assertEquals(1, done)
        assertEquals(next, SchedStore.get(ctx, t.id))
    }

    /** "run <rule>" names a stored rule in any case, with or without the word "rule": it runs when the task fires. */
    @Test
    fun aRunTaskRunsTheRuleItNamesWhenItFires() {
        // Rules live in the application's repository, which keeps them across the run.
        val rules = (ctx as PrivaRixApp).ruleRepository
        val id = runBlocking { rules.save(gesture = "NONE", name = "Porch light",
            actions = listOf(GestureAction(ActionType.SHOW_TOAST, param = "porch on")), conditions = emptyList()) }
        // Both phrasings must yield RUN_RULE, with the rule's name in lower case as the target.
        for (text in listOf("run Porch light in 1 minute", "run rule Porch light in 1 minute")) {
            // Toasts are cleared each round, so a toast from the first phrasing cannot satisfy the
            // second.
            ShadowToast.reset()
            assertTrue(SchedTools.exec(ctx, SchedTools.localCall(text)!!).get("ok").asBoolean)
            val t = SchedStore.all(ctx).single()
            assertEquals(SchedParse.Act.RUN_RULE to "porch light", t.act to t.target)
            // Firing with the task's own instant runs the rule, whose action shows the "porch on"
            // toast.
            SchedRunner.fireFromTimer(ctx, t.id, t.atMillis) {}
            assertTrue(text, awaitToast("porch on"))
        }
        runBlocking { rules.delete(id) } // later tests in this sandbox find only their own rules
    }

    @Test
    fun arabicTimersClockHoursAndCancelRequestsParse() {
        // A fixed clock at 09:00 local time, so clock times already passed that day fall on the
        // next day.
        val now = ZonedDateTime.of(2026, 12, 14, 9, 0, 0, 0, ZoneId.systemDefault())
        // The phrase must give a reminder with a delay of 90 minutes rather than a clock time.
        val timer = SchedParse.parse("ذكرني بالدواء بعد ساعة ونص", now)!!
        assertEquals(SchedParse.Act.REMIND, timer.act)
        assertEquals("الدواء", timer.target)
        assertEquals(90 * 60_000L, timer.whenAt!!.delayMs)
        // "5" spoken at 09:00 with no period is 17:00 today, not 05:00 tomorrow.
        val call = SchedParse.parse("اتصل بأحمد الساعة 5", now)!!
        assertEquals(SchedParse.Act.CALL, call.act)
        assertEquals("احمد", call.target)
        assertEquals(17, call.whenAt!!.hour)
        // Hour 8 has already passed at 09:00, so the first firing of this daily task must fall on
        // the next day.
        val morning = SchedParse.parse("افتح يوتيوب الساعه 8 الصبح كل يوم", now)!!
        assertEquals(8, morning.whenAt!!.hour)
        assertTrue(morning.whenAt!!.daily)
        assertEquals(1, ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(morning.whenAt!!.atMillis), now.zone).dayOfMonth - 14)
        // A cancel request carries either an hour, here 5, or the timer flag; a list request sets
        // kind LIST, and a sentence naming no task returns null.
        val cancel = SchedParse.parse("الغ مهمة الساعة 5", now)!!
        assertEquals(SchedParse.Kind.CANCEL to 5, cancel.kind to cancel.cancelHour)
        assertTrue(SchedParse.parse("الغ المؤقت", now)!!.cancelTimer)
        assertEquals(SchedParse.Kind.LIST, SchedParse.parse("وش المهام اللي عندي", now)!!.kind)
        assertNull(SchedParse.parse("كيف حالك", now))
    }

    @Test
    fun quarterToOneInTheAfternoonIsTwelveFortyFive() {
        val now = ZonedDateTime.of(2026, 12, 14, 9, 0, 0, 0, ZoneId.systemDefault())
        // Must resolve to 12:45, as the test's name states.
        val w = SchedParse.parse("ذكرني بالدواء الساعة 1 الا ربع الظهر", now)!!.whenAt!!
        assertEquals(12 to 45, w.hour to w.minute)
    }

    @Test
    fun cancellingALongTimerKeepsTheServiceForAShortOne() {
        // The one-minute task starts SchedService, which is built from that start intent.
        assertTrue(SchedTools.exec(ctx, SchedTools.localCall("say hello in 1 minute")!!).get("ok").asBoolean)
        val svc = Robolectric.buildService(SchedService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 1).get()
        // Two hours is past the service's timers: only the alarm holds it.
        assertTrue(SchedTools.exec(ctx, SchedTools.localCall("say water in 2 hours")!!).get("ok").asBoolean)
        // Cancelling the two-hour task must leave running the service that the one-minute task
        // still needs; two idles give it time to stop if it were going to.
        Scheduler.cancel(ctx, SchedStore.all(ctx).single { it.target == "water" })
        idle(); idle()
        assertFalse(shadowOf(svc).isStoppedBySelf)
    }

    /**
     * Collects Buttons depth-first; the search does not look inside a Button.
     */
    private fun buttons(v: View): List<Button> = when (v) {
        is Button -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
        else -> emptyList()
    }
}
