/*
 * Defines a fixed catalogue of starter rules, each a Template whose build lambda turns a Context
 * into a RuleJson.RuleData, so rule names and spoken text are resolved from localized resources at
 * build time. The private helper a maps short argument names onto GestureAction fields, which
 * keeps each template body compact. Callers iterate ALL, show text on a button, filter with
 * available, and pass the chosen template to makeAction, which saves the built data as a draft
 * through RuleIO. build runs again on every call, so nothing is cached between the availability
 * check, the label and the save.
 */
package com.privarix.app.engine

import android.content.Context
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.util.L10n

/**
 * Ready-made rule templates.
 */
object RuleTemplates {

    /**
     * id is a fixed key separate from the two string resources. build is a lambda rather than
     * stored data, so each call yields a fresh RuleData in the given Context's locale. Within ALL,
     * needsSetup is true only for car_bt, auto_reply and wa_voice.
     */
    class Template(
        val id: String,
        val titleRes: Int,
        val descRes: Int,
        /** True if it needs extra setup. */
        val needsSetup: Boolean = false,
        val build: (Context) -> RuleJson.RuleData
    )

    /**
     * Renames arguments onto GestureAction fields: value goes to param, amount to value, delay to
     * delayMs, option to target and timeout to timeoutMs. Only type is required and every other
     * argument has a default, so a bare call such as a(ActionType.LOGIC_END_IF) carries no
     * parameters.
     */
    private fun a(
        type: ActionType,
        value: String = "",
        extra: String? = null,
        mode: String? = null,
        amount: Int? = null,
        delay: Long? = null,
        conditions: List<DeviceCondition> = emptyList(),
        option: String? = null,
        timeout: Long? = null
    ) = GestureAction(
        type = type, param = value, extra = extra, mode = mode,
        value = amount, delayMs = delay, conditions = conditions,
        target = option, timeoutMs = timeout
    )

    /**
     * Every localized text in this object, including button labels and rule names, goes through
     * this one L10n.str lookup. It is internal, so other code in the module can call it too.
     */
    internal fun s(c: Context, res: Int): String = L10n.str(c, res)

    /**
     * Triggers are plain strings that available later resolves through GestureType.fromName. A
     * misspelled trigger therefore compiles, but it makes that template report as unavailable.
     */
    val ALL: List<Template> = listOf(
        Template("silent_face_down", R.string.tpl_silent_face_down, R.string.tpl_silent_face_down_d) {
            /**
             * Turning the phone face down switches the ringer to VIBRATE. normal_face_up below
             * restores NORMAL on face up.
             */
            RuleJson.RuleData(
                name = s(it, R.string.tpl_silent_face_down), trigger = "INSTANT_FACE_DOWN",
                actions = listOf(a(ActionType.SOUND_RINGER, mode = "VIBRATE"))
            )
        },
        Template("normal_face_up", R.string.tpl_normal_face_up, R.string.tpl_normal_face_up_d) {
            RuleJson.RuleData(
                name = s(it, R.string.tpl_normal_face_up), trigger = "INSTANT_FACE_UP",
                actions = listOf(a(ActionType.SOUND_RINGER, mode = "NORMAL"))
            )
        },
        Template("dnd_night", R.string.tpl_dnd_night, R.string.tpl_dnd_night_d) {
            // TIME_DAILY at 23:00 sets the ringer to SILENT once a day. Only together with
            // ring_morning, which restores NORMAL at 07:00, does it form a nightly quiet window.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_dnd_night), trigger = "TIME_DAILY",
                triggerConfig = TriggerConfig(time = "23:00"),
                actions = listOf(a(ActionType.SOUND_RINGER, mode = "SILENT"))
            )
        },
        Template("ring_morning", R.string.tpl_ring_morning, R.string.tpl_ring_morning_d) {
            RuleJson.RuleData(
                name = s(it, R.string.tpl_ring_morning), trigger = "TIME_DAILY",
                triggerConfig = TriggerConfig(time = "07:00"),
                actions = listOf(a(ActionType.SOUND_RINGER, mode = "NORMAL"))
            )
        },
        Template("battery_low", R.string.tpl_battery_low, R.string.tpl_battery_low_d) {
            // With level 20 and direction "BELOW", this fires when the battery level falls under 20.
            // It then speaks the warning and also posts it as a notification.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_battery_low), trigger = "SYS_BATTERY_LEVEL",
                triggerConfig = TriggerConfig(level = 20, direction = "BELOW"),
                actions = listOf(
                    a(ActionType.SOUND_TTS, value = s(it, R.string.tpl_battery_low_say)),
                    a(ActionType.NOTIF_SHOW, value = s(it, R.string.tpl_battery_low),
                        extra = s(it, R.string.tpl_battery_low_say), amount = 1)
                )
            )
        },
        Template("battery_full", R.string.tpl_battery_full, R.string.tpl_battery_full_d) {
            // The CHARGING condition sits on the TTS action itself, not in triggerConfig, so the
            // charging check belongs to that action step.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_battery_full), trigger = "SYS_BATTERY_LEVEL",
                triggerConfig = TriggerConfig(level = 100, direction = "ABOVE"),
                actions = listOf(a(ActionType.SOUND_TTS, value = s(it, R.string.tpl_battery_full_say),
                    conditions = listOf(DeviceCondition(ConditionType.CHARGING))))
            )
        },
        Template("say_time", R.string.tpl_say_time, R.string.tpl_say_time_d) {
            // A double press of volume up speaks tpl_say_time_say. The text is fixed in the
            // current locale when build runs.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_say_time), trigger = "VOLUME_UP_DOUBLE_PRESS",
                actions = listOf(a(ActionType.SOUND_TTS, value = s(it, R.string.tpl_say_time_say)))
            )
        },
        Template("say_battery", R.string.tpl_say_battery, R.string.tpl_say_battery_d) {
            // Mirrors say_time on a double press of volume down, using the tpl_say_battery_say
            // text.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_say_battery), trigger = "VOLUME_DOWN_DOUBLE_PRESS",
                actions = listOf(a(ActionType.SOUND_TTS, value = s(it, R.string.tpl_say_battery_say)))
            )
        },
        Template("greeting", R.string.tpl_greeting, R.string.tpl_greeting_d) {
            // The actions form a flat block. LOGIC_IF and LOGIC_ELSE_IF each carry a TIME_RANGE
            // condition, the action after each is its body, and LOGIC_END_IF closes the block.
            // There is no else branch, so an unlock at 14:00 matches neither 05:00-12:00 nor
            // 17:00-23:59.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_greeting), trigger = "SYS_SCREEN_UNLOCKED",
                actions = listOf(
                    a(ActionType.LOGIC_IF, conditions = listOf(
                        DeviceCondition(ConditionType.TIME_RANGE, param = "05:00-12:00"))),
                    a(ActionType.SOUND_TTS, value = s(it, R.string.tpl_greeting_morning)),
                    a(ActionType.LOGIC_ELSE_IF, conditions = listOf(
                        DeviceCondition(ConditionType.TIME_RANGE, param = "17:00-23:59"))),
                    a(ActionType.SOUND_TTS, value = s(it, R.string.tpl_greeting_evening)),
                    a(ActionType.LOGIC_END_IF)
                )
            )
        },
        Template("unlock_counter", R.string.tpl_unlock_counter, R.string.tpl_unlock_counter_d) {
            // Each unlock adds extra "1" to the variable named in value. unlock_reset uses the
            // same name, so both strings must stay identical.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_unlock_counter), trigger = "SYS_SCREEN_UNLOCKED",
                actions = listOf(a(ActionType.VAR_INC, value = "unlock_count", extra = "1"))
            )
        },
        Template("unlock_reset", R.string.tpl_unlock_reset, R.string.tpl_unlock_reset_d) {
            // At 00:00 this sets unlock_count to "0" in NUMBER mode. Paired with unlock_counter,
            // it yields a count that restarts each day.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_unlock_reset), trigger = "TIME_DAILY",
                triggerConfig = TriggerConfig(time = "00:00"),
                actions = listOf(a(ActionType.VAR_SET, value = "unlock_count", extra = "0", mode = "NUMBER"))
            )
        },
        Template("headphones", R.string.tpl_headphones, R.string.tpl_headphones_d) {
            // Media volume is set to 40 before the speech action, so the spoken line follows the
            // volume change. amount ends up in GestureAction.value.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_headphones), trigger = "SYS_HEADPHONES_PLUGGED",
                actions = listOf(
                    a(ActionType.SOUND_VOLUME, mode = "MEDIA", amount = 40),
                    a(ActionType.SOUND_TTS, value = s(it, R.string.tpl_headphones_say))
                )
            )
        },
        Template("car_bt", R.string.tpl_car_bt, R.string.tpl_car_bt_d, needsSetup = true) {
            // Same shape as headphones, but it sets media volume to 80 on the SYS_BT_CONNECTED
            // trigger.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_car_bt), trigger = "SYS_BT_CONNECTED",
                actions = listOf(
                    a(ActionType.SOUND_VOLUME, mode = "MEDIA", amount = 80),
                    a(ActionType.SOUND_TTS, value = s(it, R.string.tpl_car_bt_say))
                )
            )
        },
        Template("wifi_lost", R.string.tpl_wifi_lost, R.string.tpl_wifi_lost_d) {
            // value holds the vibration pattern as comma-separated numbers. The toast after it
            // shows the localized message.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_wifi_lost), trigger = "SYS_WIFI_DISCONNECTED",
                actions = listOf(
                    a(ActionType.SOUND_VIBRATE, value = "200,100,200"),
                    a(ActionType.SHOW_TOAST, value = s(it, R.string.tpl_wifi_lost_say))
                )
            )
        },
        Template("missed_call", R.string.tpl_missed_call, R.string.tpl_missed_call_d) {
            // Speaks tpl_missed_call_say when the SYS_CALL_MISSED trigger fires.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_missed_call), trigger = "SYS_CALL_MISSED",
                actions = listOf(a(ActionType.SOUND_TTS, value = s(it, R.string.tpl_missed_call_say)))
            )
        },
        Template("screenshot_vol", R.string.tpl_screenshot, R.string.tpl_screenshot_d) {
            // A triple press of volume down sends SCREENSHOT through UI_GLOBAL. back_vol below
            // reuses UI_GLOBAL with mode BACK on the VOLUME_UP_THEN_DOWN trigger.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_screenshot), trigger = "VOLUME_DOWN_TRIPLE_PRESS",
                actions = listOf(a(ActionType.UI_GLOBAL, mode = "SCREENSHOT"))
            )
        },
        Template("back_vol", R.string.tpl_back_vol, R.string.tpl_back_vol_d) {
            RuleJson.RuleData(
                name = s(it, R.string.tpl_back_vol), trigger = "VOLUME_UP_THEN_DOWN",
                actions = listOf(a(ActionType.UI_GLOBAL, mode = "BACK"))
            )
        },
        Template("repeat_vibrate", R.string.tpl_find_phone, R.string.tpl_find_phone_d) {
            // 5 VOL_UP → find your phone: alarm + repeating vibration
            RuleJson.RuleData(
                name = s(it, R.string.tpl_find_phone), trigger = "VOLUME_UP_QUINTUPLE_PRESS",
                actions = listOf(
                    a(ActionType.SOUND_VOLUME, mode = "RING", amount = 100),
                    a(ActionType.LOGIC_REPEAT, amount = 5),
                    a(ActionType.SOUND_PLAY, mode = "ALARM"),
                    a(ActionType.SOUND_VIBRATE, value = "500,300,500", delay = 300),
                    a(ActionType.LOGIC_END_REPEAT)
                )
            )
        },
        Template("auto_reply", R.string.tpl_auto_reply, R.string.tpl_auto_reply_d, needsSetup = true) {
            // The first four RuleData arguments are positional, so they depend on the
            // constructor's parameter order. The trigger config limits SYS_NOTIFICATION to one app
            // package, the reply action names that same package with the localized reply text, and
            // the options set allowAutoReply to false.
            RuleJson.RuleData(
                s(it, R.string.tpl_auto_reply), "SYS_NOTIFICATION",
                TriggerConfig(app = "com.whatsapp", appLabel = "WhatsApp"), false,
                actions = listOf(a(ActionType.NOTIF_REPLY, value = "com.whatsapp",
                    extra = s(it, R.string.tpl_auto_reply_say))),
                options = RuleOptions(allowAutoReply = false)
            )
        },
        Template("wa_voice", R.string.tpl_wa_voice, R.string.tpl_wa_voice_d, needsSetup = true) {
            // This rule runs only on a MANUAL trigger. It opens the app, then the UI_INTERACTION
            // step clicks the element matched by TEXT against the localized chat name, with delay
            // 1000 and timeout 5000.
            RuleJson.RuleData(
                name = s(it, R.string.tpl_wa_voice), trigger = "MANUAL",
                actions = listOf(
                    a(ActionType.OPEN_APP, value = "com.whatsapp"),
                    a(ActionType.UI_INTERACTION, value = s(it, R.string.tpl_wa_chat_name),
                        mode = "CLICK", option = "TEXT", timeout = 5000, delay = 1000)
                )
            )
        }
    )

    /** Saves the template as a new rule (a clashing name gets a suffix) and returns its id. */
    suspend fun makeAction(t: Template, c: Context, app: PrivaRixApp): Long =
        RuleIO.saveDraft(app, t.build(c))

    /** The template's button text: its title and what it does. */
    fun text(c: Context, t: Template): String = s(c, t.titleRes) + "\n" + s(c, t.descRes)

    /** True if every trigger/action this template uses exists in this build. */
    fun available(c: Context, t: Template): Boolean {
        // The trigger and actions only exist inside the built RuleData, so a full rule is built
        // here and then discarded.
        val data = t.build(c)
        // An unrecognised trigger name makes the template unavailable at once.
        val type = GestureType.fromName(data.trigger) ?: return false
        type.maxOnly
        // all returns true for an empty action list. Otherwise, a single action whose type is not
        // available hides the whole template.
        return data.actions.all { it.type.available }
    }
}
