package com.privarix.app.engine

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.telephony.TelephonyManager
import com.privarix.app.PrivaRixApp
import com.privarix.app.SCREEN
import com.privarix.app.Screen
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.NotifButton
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable
import com.privarix.app.edition.Edition
import com.privarix.app.geo.GeofenceReceiver
import com.privarix.app.notif.FmdNotificationListener
import com.privarix.app.util.L10n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

/** Each trigger source as the app joins it, from the receiver or listener up to the rule's action. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class TriggerChainsTest {
    private val app = RuntimeEnvironment.getApplication() as PrivaRixApp

    /** The sandbox keeps SystemTriggers' registration on an earlier test's application: register on this one. */
    @Before
    fun registerOnThisApp() { SystemTriggers.stop(); SystemTriggers.start(app) }

    private fun save(type: GestureType, vararg actions: GestureAction, trigger: TriggerConfig? = null) = runBlocking {
        app.ruleRepository.save(gesture = type.name, name = "chain ${type.name} ${System.nanoTime()}",
            actions = actions.toList(), conditions = emptyList(), trigger = trigger)
    }

    private fun setVar(name: String) = GestureAction(ActionType.VAR_SET, param = name, extra = "ran")

    /** The rule runs on the dispatcher's threads: the main looper turns while they work. */
    private fun ran(name: String): Boolean {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (VariableStore.get(name) != null) return true
            Thread.sleep(10)
        }
        return false
    }

    @Test
    fun aBatteryLevelFallingToItsTargetRunsTheRule() {
        save(GestureType.SYS_BATTERY_LEVEL, setVar("batteryRan"), trigger = TriggerConfig(level = 20, direction = "BELOW"))
        fun level(l: Int) = app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, l))
        level(21); level(20)
        assertTrue(ran("batteryRan"))
    }

    @Test
    fun aScreenRuleWithAnIfOnAVariableTakesTheElseBranch() {
        VariableStore.init(app)
        VariableStore.put(Variable("ifMode", VarType.TEXT, "day"))
        val isNight = DeviceCondition(ConditionType.VARIABLE, param = "ifMode", op = 0, value = "night")
        save(GestureType.SYS_SCREEN_ON, GestureAction(ActionType.LOGIC_IF, conditions = listOf(isNight)), setVar("ifThen"),
            GestureAction(ActionType.LOGIC_ELSE), setVar("ifElse"), GestureAction(ActionType.LOGIC_END_IF))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(ran("ifElse"))
        assertNull(VariableStore.get("ifThen"))
    }

    @Test
    fun enteringASavedGeofenceRunsItsRule() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val id = save(GestureType.GEOFENCE_ENTER, setVar("geoRan"), trigger = TriggerConfig(lat = 24.7, lon = 46.7))
        // As the rule editor does after a save.
        TimeScheduler.rescheduleAll(app)
        val alert = Intent(app, GeofenceReceiver::class.java).setAction("com.privarix.app.GEOFENCE").putExtra("rule_id", id)
        val code = (id and 0x3FFF_FFFFL).toInt() or 0x4000_0000
        var pi: PendingIntent? = null
        repeat(300) { if (pi == null) { Thread.sleep(10); pi = PendingIntent.getBroadcast(app, code, alert, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE) } }
        // The location service sends the alert with the direction it saw.
        pi!!.send(app, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true))
        assertTrue(ran("geoRan"))
    }

    @Test
    fun aDueTimeAlarmRunsItsRule() {
        save(GestureType.TIME_DAILY, setVar("timeRan"), trigger = TriggerConfig(time = "07:15"))
        TimeScheduler.rescheduleAll(app)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun alarms() = am.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == TimeScheduler.ACTION }
        repeat(300) { if (alarms().isEmpty()) Thread.sleep(10) }
        am.fireAlarm(alarms().single())
        assertTrue(ran("timeRan"))
    }

    @Test
    fun aSunriseEastOfUtcFallsOnThatSameMorning() {
        val tokyo = TimeZone.getTimeZone("Asia/Tokyo")
        val day = Calendar.getInstance(tokyo).apply { clear(); set(2026, Calendar.JANUARY, 15) }
        val rise = Calendar.getInstance(tokyo).apply { timeInMillis = TimeScheduler.sunTime(day, 35.68, 139.69, true)!! }
        assertEquals(15 to 6, rise.get(Calendar.DAY_OF_MONTH) to rise.get(Calendar.HOUR_OF_DAY))
    }

    @Test
    fun anOutgoingCallAfterAMissedOneDoesNotEndAsTheMissedCaller() {
        save(GestureType.SYS_CALL_ENDED, setVar("endedRan"), trigger = TriggerConfig(number = "5550101"))
        fun state(s: String, number: String? = null) = app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, s).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        // A missed call from that number (it ends as missed, not ended), then an outgoing call.
        state(TelephonyManager.EXTRA_STATE_RINGING, "5550101"); state(TelephonyManager.EXTRA_STATE_IDLE)
        state(TelephonyManager.EXTRA_STATE_OFFHOOK); state(TelephonyManager.EXTRA_STATE_IDLE)
        assertFalse(ran("endedRan"))
    }

    @Test
    fun aPostedNotificationRunsTheRuleForItsApp() {
        save(GestureType.SYS_NOTIFICATION, setVar("notifRan"), trigger = TriggerConfig(app = "com.chat", text = "urgent"))
        val n = Notification.Builder(app, "c").setContentTitle("urgent: call back").build()
        val listener = Robolectric.setupService(FmdNotificationListener::class.java)
        listener.onNotificationPosted(StatusBarNotification("com.chat", "com.chat", 1, null, 1000, 0, n, Process.myUserHandle(), null, 0L))
        assertTrue(ran("notifRan"))
    }

    @Test
    fun aNotificationsButtonRunsItsBoundRuleEvenWhenThatRuleIsOff() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val bound = runBlocking { app.ruleRepository.save(gesture = "NONE", name = "bound ${System.nanoTime()}",
            actions = listOf(setVar("buttonRan")), conditions = emptyList(), enabled = false) }
        save(GestureType.SYS_SCREEN_OFF, GestureAction(ActionType.NOTIF_SHOW, param = "Lights", value = 4,
            buttons = listOf(NotifButton("Off", ruleId = bound))))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        var posted: Notification? = null
        repeat(300) { if (posted == null) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10); posted = nm.getNotification(7304) } }
        posted!!.actions.single().actionIntent.send()
        assertTrue(ran("buttonRan"))
    }

    @Test
    fun theVoiceResultOpenMapsLaunchesTheMapsApp() {
        val pm = shadowOf(app.packageManager)
        val maps = ComponentName("org.example.maps", "org.example.maps.Main")
        pm.addActivityIfNotPresent(maps).nonLocalizedLabel = "Maps"
        pm.addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val recognizer = ComponentName("org.example.asr", "org.example.asr.Asr")
        pm.addServiceIfNotPresent(recognizer)
        pm.addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        L10n.set(app, "en")
        val screen = Screen.start(null)
        // What the START_VOICE action runs: the launcher's receiver opens the microphone
        // for the app's language.
        assertTrue(Edition.startVoice(app).ok)
        screen.settle()
        val asr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("en", asr.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        asr.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("open maps")) })
        var started: Intent? = null
        repeat(300) { if (started == null) { screen.settle(); started = shadowOf(app).nextStartedActivity?.takeIf { it.`package` == "org.example.maps" || it.component == maps } } }
        assertNotNull(started)
    }
}
