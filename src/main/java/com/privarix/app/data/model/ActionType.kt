package com.privarix.app.data.model

import androidx.annotation.StringRes
import com.privarix.app.R
import com.privarix.app.core.KotlinProgram

/**
 * Every action a rule can run. Rules store the entry's [name]; the order below is the picker
 * order inside each [category].
 */
enum class ActionType(
    @StringRes val labelRes: Int,
    val category: ActionCategory,
    /** Runs through the Shizuku shell (system-control actions). */
    val needsShizuku: Boolean = false,
    /** Branch kind passed to the logic planner ([KotlinProgram] K_* codes); 0 for a plain action. */
    val kind: Int = KotlinProgram.K_PLAIN,
    /** Shown with the experimental badge in the picker. */
    val experimental: Boolean = false,
) {
    // apps and assistant
    OPEN_APP(R.string.a_open_app, ActionCategory.APPS),
    APP_ACTIVITY(R.string.a_app_activity, ActionCategory.APPS),
    YT_PLAY(R.string.a_yt_play, ActionCategory.APPS),
    CUSTOM_INTENT(R.string.a_custom_intent, ActionCategory.APPS),
    START_VOICE(R.string.a_start_voice, ActionCategory.APPS),
    LIGHTNING_TALK(R.string.a_lightning_talk, ActionCategory.APPS),
    LIVE_TOGGLE(R.string.a_live_toggle, ActionCategory.APPS),
    VOICE_CHAT_TOGGLE(R.string.a_chat_toggle, ActionCategory.APPS),

    // calls and messages
    CALL_CONTACT(R.string.a_call_contact, ActionCategory.CALLS),
    DIAL_NUMBER(R.string.a_dial_number, ActionCategory.CALLS),
    CALL_ANSWER(R.string.a_call_answer, ActionCategory.CALLS),
    CALL_REJECT(R.string.a_call_reject, ActionCategory.CALLS),
    CALL_END(R.string.a_call_end, ActionCategory.CALLS),
    SMS_SEND(R.string.a_sms_send, ActionCategory.CALLS),

    // sound and media
    SOUND_TTS(R.string.a_sound_tts, ActionCategory.SOUND),
    SOUND_VOLUME(R.string.a_sound_volume, ActionCategory.SOUND),
    SOUND_RINGER(R.string.a_sound_ringer, ActionCategory.SOUND),
    SOUND_PLAY(R.string.a_sound_play, ActionCategory.SOUND),
    SOUND_VIBRATE(R.string.a_sound_vibrate, ActionCategory.SOUND),
    MEDIA_PLAY(R.string.a_media_play, ActionCategory.SOUND),
    MEDIA_PAUSE(R.string.a_media_pause, ActionCategory.SOUND),
    MEDIA_TOGGLE(R.string.a_media_toggle, ActionCategory.SOUND),
    MEDIA_NEXT(R.string.a_media_next, ActionCategory.SOUND),
    MEDIA_PREV(R.string.a_media_prev, ActionCategory.SOUND),
    MEDIA_FWD(R.string.a_media_fwd, ActionCategory.SOUND),
    MEDIA_BACK(R.string.a_media_back, ActionCategory.SOUND),

    // notifications
    SHOW_TOAST(R.string.a_show_toast, ActionCategory.NOTIFY),
    NOTIF_SHOW(R.string.a_notif_show, ActionCategory.NOTIFY),
    NOTIF_CLEAR(R.string.a_notif_clear, ActionCategory.NOTIFY),
    NOTIF_READ(R.string.a_notif_read, ActionCategory.NOTIFY),
    NOTIF_DISMISS(R.string.a_notif_dismiss, ActionCategory.NOTIFY),
    NOTIF_REPLY(R.string.a_notif_reply, ActionCategory.NOTIFY),

    // connectivity toggles (Shizuku; without it the settings panel opens)
    NET_WIFI(R.string.a_net_wifi, ActionCategory.CONNECTIVITY, needsShizuku = true),
    NET_AIRPLANE(R.string.a_net_airplane, ActionCategory.CONNECTIVITY, needsShizuku = true),
    NET_LOCATION(R.string.a_net_location, ActionCategory.CONNECTIVITY, needsShizuku = true),
    NET_NFC(R.string.a_net_nfc, ActionCategory.CONNECTIVITY, needsShizuku = true),

    // system: the ON/OFF/TOGGLE system actions come first, the shell-command ones from SYS_LOCK on
    TOGGLE_FLASHLIGHT(R.string.a_flashlight, ActionCategory.SYSTEM),
    SYS_UNLOCK(R.string.a_sys_unlock, ActionCategory.SYSTEM),
    SYS_BRIGHTNESS(R.string.a_sys_brightness, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_DND(R.string.a_sys_dnd, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_BLUETOOTH(R.string.a_sys_bluetooth, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_MOBILE_DATA(R.string.a_sys_mobile_data, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_HOTSPOT(R.string.a_sys_hotspot, ActionCategory.SYSTEM, needsShizuku = true, experimental = true),
    SYS_SCREEN_READER(R.string.a_sys_screen_reader, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_A11Y_SERVICE(R.string.a_sys_a11y_service, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_LOCK(R.string.a_sys_lock, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_SCREEN_OFF(R.string.a_sys_screen_off, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_SCREENSHOT(R.string.a_sys_screenshot, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_FORCE_STOP(R.string.a_sys_force_stop, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_FREEZE(R.string.a_sys_freeze, ActionCategory.SYSTEM, needsShizuku = true),
    /** Uses the system uninstall confirmation, not the shell. */
    SYS_UNINSTALL(R.string.a_sys_uninstall, ActionCategory.SYSTEM),
    SYS_SETTING(R.string.a_sys_setting, ActionCategory.SYSTEM, needsShizuku = true),
    SYS_SHELL(R.string.a_sys_shell, ActionCategory.SYSTEM, needsShizuku = true),

    // screen interaction
    UI_INTERACTION(R.string.a_ui_interaction, ActionCategory.UI, experimental = true),
    UI_SWIPE(R.string.a_ui_swipe, ActionCategory.UI),
    UI_GLOBAL(R.string.a_ui_global, ActionCategory.UI),

    // screen reader link
    SR_SPEAK(R.string.a_sr_speak, ActionCategory.SCREEN_READER),
    SR_ACTION(R.string.a_sr_action, ActionCategory.SCREEN_READER),
    SR_MODE(R.string.a_sr_mode, ActionCategory.SCREEN_READER),

    // variables
    VAR_SET(R.string.a_var_set, ActionCategory.VARIABLES),
    VAR_INC(R.string.a_var_inc, ActionCategory.VARIABLES),
    VAR_DEC(R.string.a_var_dec, ActionCategory.VARIABLES),
    VAR_APPEND(R.string.a_var_append, ActionCategory.VARIABLES),
    VAR_CLEAR(R.string.a_var_clear, ActionCategory.VARIABLES),

    // logic blocks and flow control
    LOGIC_IF(R.string.a_if, ActionCategory.LOGIC, kind = KotlinProgram.K_IF),
    LOGIC_ELSE_IF(R.string.a_else_if, ActionCategory.LOGIC, kind = KotlinProgram.K_ELSE_IF),
    LOGIC_ELSE(R.string.a_else, ActionCategory.LOGIC, kind = KotlinProgram.K_ELSE),
    LOGIC_END_IF(R.string.a_end_if, ActionCategory.LOGIC, kind = KotlinProgram.K_END_IF),
    LOGIC_REPEAT(R.string.a_repeat, ActionCategory.LOGIC, kind = KotlinProgram.K_REPEAT),
    LOGIC_REPEAT_WHILE(R.string.a_repeat_while, ActionCategory.LOGIC, kind = KotlinProgram.K_WHILE),
    LOGIC_END_REPEAT(R.string.a_end_repeat, ActionCategory.LOGIC, kind = KotlinProgram.K_END_REPEAT),
    LOGIC_BREAK(R.string.a_break, ActionCategory.LOGIC, kind = KotlinProgram.K_BREAK),
    LOGIC_WAIT_UNTIL(R.string.a_wait_until, ActionCategory.LOGIC),
    LOGIC_STOP(R.string.a_stop_rule, ActionCategory.LOGIC),
    RUN_RULE(R.string.a_run_rule, ActionCategory.LOGIC);

    /** Whether this build can run the action; every action runs in this (full) edition. */
    val available: Boolean get() = true

    /**
     * The action carries no name of its own, so its title is always the type label and a
     * draft's label is not kept. False for the types whose editor stores an app, contact, rule,
     * service or text as the label.
     */
    val labelIsTypeName: Boolean get() = this !in NAMED

    /** Text fields are rendered as `{token}` templates before the action runs. */
    val dynamic: Boolean get() = this in DYNAMIC

    /** A block line (if / else / end / repeat / break), as opposed to a plain action. */
    fun isBlock(): Boolean = kind != KotlinProgram.K_PLAIN

    /** The action's conditions are its test (if, else if, repeat while, wait until), not a gate on it. */
    val usesConditionsAsTest: Boolean
        get() = this == LOGIC_IF || this == LOGIC_ELSE_IF || this == LOGIC_REPEAT_WHILE || this == LOGIC_WAIT_UNTIL

    /** A line the engine never pauses on, so it has no delay of its own. */
    fun isMarker(): Boolean = kind == KotlinProgram.K_ELSE || kind == KotlinProgram.K_END_IF ||
        kind == KotlinProgram.K_END_REPEAT || kind == KotlinProgram.K_BREAK || this == LOGIC_STOP

    companion object {
        private val NAMED = setOf(
            OPEN_APP, APP_ACTIVITY, YT_PLAY, CALL_CONTACT, DIAL_NUMBER, SMS_SEND, SHOW_TOAST,
            SYS_SCREEN_READER, SYS_A11Y_SERVICE, SYS_FORCE_STOP, SYS_FREEZE, SYS_UNINSTALL, RUN_RULE,
        )

        private val DYNAMIC = setOf(
            SHOW_TOAST, SOUND_TTS, SR_SPEAK, NOTIF_SHOW, NOTIF_REPLY, SMS_SEND, DIAL_NUMBER, YT_PLAY,
            UI_INTERACTION, SYS_SHELL, SYS_SETTING, VAR_SET, VAR_INC, VAR_DEC, VAR_APPEND,
        )

        /** The action picker's entries, in declaration order. */
        val pickerEntries: List<ActionType> = entries.filter { it.available }

        /** Stored name -> type; null when no type has that name. */
        fun fromName(s: String?): ActionType? = entries.firstOrNull { it.name == s }
    }
}
