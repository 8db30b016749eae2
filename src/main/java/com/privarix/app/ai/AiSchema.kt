/*
 * Assembles the model's instruction text from fixed sentences plus lists read at call time from
 * the trigger, action, condition and comparison enums, so the prompt follows those enums without
 * separate upkeep. systemPrompt writes everything in order into one buildString, and for each
 * offered action type it asks help for a short field hint. The object keeps no state, so each call
 * rebuilds the whole string. Schema lines come first, then triggers, action types with their
 * fields, and condition types with their operator codes, ending with the safety instruction.
 */
package com.privarix.app.ai

import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.CompareOp
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.GestureType
import com.privarix.app.interop.ReaderLink

/**
 * Builds the system prompt handed to an LLM so it can emit a single Rule JSON.
 */
object AiSchema {

    /**
     * Returns a new string on every call by appending lines in a fixed order; each appendLine ends
     * with a newline, and the bare appendLine calls insert blank lines between sections.
     */
    fun systemPrompt(): String = buildString {
        appendLine("You convert a user's description (usually Arabic) into ONE automation rule for the Android app Nimbus Droid.")
        appendLine("Reply with a single JSON object only, no prose, no markdown. Schema:")
        appendLine("""{"name": string (<=60 chars, in the user's language), "trigger": TRIGGER, "triggerConfig": object (optional), "enabled": true, "actions": [ACTION...], "localVars": [{"name","type":"NUMBER|TEXT|BOOLEAN","value"}] (optional)}""")
        // The 0..5000 delay range and the other limits exist only as instructions to the model;
        // nothing in this method checks them.
        appendLine("""ACTION = {"type": ACTION_TYPE, "param": string, "extra": string, "mode": string, "target": string, "value": int, "delayMs": int 0..5000, "timeoutMs": int, "conditions": [CONDITION], "logic": "AND|OR"}. Omit unused fields.""")
        appendLine("""CONDITION = {"type": CONDITION_TYPE, "required": true|false, "param": string, "op": int, "value": string}.""")
        appendLine("Conditions on a normal action gate that action. On LOGIC_IF / LOGIC_ELSE_IF / LOGIC_REPEAT_WHILE / LOGIC_WAIT_UNTIL they ARE the test.")
        // Spells out how block openers pair with closers so the model emits a flat action list
        // that still nests; for example, LOGIC_REPEAT with value=3 repeats the actions up to its
        // LOGIC_END_REPEAT.
        appendLine("Blocks: LOGIC_IF ... [LOGIC_ELSE_IF ...] [LOGIC_ELSE ...] LOGIC_END_IF ; LOGIC_REPEAT(value=count) ... LOGIC_END_REPEAT ; LOGIC_REPEAT_WHILE(value=max iterations) ... LOGIC_END_REPEAT. Every block must be closed.")
        appendLine("Text fields accept tokens {battery} {time} {date} {charging} {wifi_ssid} {last_caller} {last_notif_text} {trigger_number} {trigger_text} {fg_app} and {var:NAME}.")
        appendLine()
        appendLine("TRIGGER values:")
        // Skips VOLUME_SEQUENCE and every entry whose isPower is true, so those triggers are never
        // offered; each remaining entry becomes one "- NAME" line.
        GestureType.entries.filter { it != GestureType.VOLUME_SEQUENCE && !it.isPower }
            .forEach { appendLine("- ${it.name}") }
        // The days field is a bitmask, so, going by the stated range, Monday plus Sunday would be
        // 1 + 64 = 65, and 0 means every day.
        appendLine("triggerConfig fields: level(0-100) direction(BELOW|ABOVE) for SYS_BATTERY_LEVEL; source(ANY|WIRED|WIRELESS); ssid; btAddress; number; app(package); text+match(CONTAINS|REGEX) for SYS_NOTIFICATION; time(\"HH:mm\") days(bitmask Mon=1..Sun=64, 0=every day) for TIME_DAILY; minutes for TIME_INTERVAL; date(\"yyyy-MM-dd\")+time for TIME_DATE; sun(SUNRISE|SUNSET) offsetMin lat lon for TIME_SUN; lat lon radiusM placeName for GEOFENCE_*.")
        appendLine()
        appendLine("ACTION_TYPE values and fields:")
        // Only entries with available set are listed, each as its enum name followed by the hint
        // from help.
        ActionType.entries.filter { it.available }.forEach { a ->
            appendLine("- ${a.name}: ${help(a)}")
        }
        appendLine()
        // Lists only pickable condition types, joined with the default ", " separator.
        appendLine("CONDITION_TYPE values: ${ConditionType.entries.filter { it.pickable }.joinToString { it.name }}")
        // Each comparison appears as its numeric code, an equals sign and its name, so the model
        // fills the integer "op" field of a condition with the code rather than the name.
        appendLine("VARIABLE condition: param=variable or magic value name, op codes: ${CompareOp.entries.joinToString { "${it.code}=${it.name}" }}, value=string. TIME_RANGE: param=\"HH:mm-HH:mm\". FOREGROUND_APP: param=package.")
        appendLine("If something is impossible with this schema, choose the closest supported rule and keep it safe. Never use SYS_SHELL unless the user explicitly asks for a shell command.")
    }

    /**
     * The else branch means any action type without its own case, including ones added later, is
     * described as having no fields; give a new type that reads fields its own case here.
     */
    private fun help(a: ActionType): String = when (a) {
        ActionType.OPEN_APP -> "param=package name"
        ActionType.CALL_CONTACT, ActionType.DIAL_NUMBER -> "param=phone number, displayLabel=contact name"
        ActionType.YT_PLAY -> "param=video title|channel name (channel optional), e.g. Despacito|Luis Fonsi"
        ActionType.SHOW_TOAST, ActionType.SOUND_TTS -> "param=text"
        ActionType.SOUND_VOLUME -> "mode=RING|MEDIA|ALARM|NOTIFICATION|CALL, value=0..100"
        ActionType.SOUND_RINGER -> "mode=NORMAL|VIBRATE|SILENT"
        ActionType.SOUND_PLAY -> "mode=NOTIFICATION|ALARM"
        ActionType.SOUND_VIBRATE -> "param=pattern like 200,100,200"
        // These toggle-style actions share one hint because they all read only mode.
        ActionType.SYS_BLUETOOTH, ActionType.SYS_DND, ActionType.SYS_MOBILE_DATA,
        ActionType.NET_WIFI, ActionType.NET_AIRPLANE, ActionType.NET_LOCATION,
        ActionType.NET_NFC, ActionType.SYS_SCREEN_READER -> "mode=ON|OFF|TOGGLE"
        ActionType.SYS_BRIGHTNESS -> "mode=LEVEL|AUTO_ON|AUTO_OFF, value=0..100"
        ActionType.SYS_HOTSPOT -> "mode=ON|OFF|TOGGLE, param=ssid, extra=password"
        ActionType.LOGIC_REPEAT -> "value=count"
        ActionType.LOGIC_REPEAT_WHILE -> "conditions=test, value=max iterations"
        ActionType.LOGIC_WAIT_UNTIL -> "conditions=test, timeoutMs, mode=STOP_ON_TIMEOUT optional"
        ActionType.RUN_RULE -> "displayLabel=rule name"
        ActionType.VAR_SET -> "param=variable name, extra=value, mode=NUMBER|TEXT|BOOLEAN, target=LOCAL optional"
        ActionType.VAR_INC, ActionType.VAR_DEC -> "param=variable name, extra=amount"
        ActionType.VAR_APPEND -> "param=variable name, extra=text"
        ActionType.VAR_CLEAR -> "param=variable name"
        ActionType.SMS_SEND -> "param=number, extra=text"
        ActionType.NOTIF_SHOW -> "param=title, extra=text, value=slot 1..9"
        ActionType.NOTIF_CLEAR -> "value=slot (0=all)"
        ActionType.NOTIF_READ -> "param=package filter, extra=text filter, target=variable prefix"
        ActionType.NOTIF_DISMISS -> "param=package filter, extra=text filter"
        ActionType.NOTIF_REPLY -> "param=package filter, extra=reply text (user must enable auto-reply per rule)"
        ActionType.UI_SWIPE -> "mode=UP|DOWN|LEFT|RIGHT, value=duration ms"
        ActionType.UI_GLOBAL -> "mode=BACK|HOME|RECENTS|NOTIFICATIONS|QUICK_SETTINGS|POWER_DIALOG|LOCK_SCREEN|SCREENSHOT"
        ActionType.SYS_FORCE_STOP -> "param=package"
        ActionType.SYS_A11Y_SERVICE -> "param=accessibility service component (package/class), displayLabel=service name, mode=ON|OFF|TOGGLE"
        ActionType.SYS_UNINSTALL -> "param=package, displayLabel=app name (the phone always asks the user OK/Cancel before uninstalling)"
        ActionType.SYS_FREEZE -> "param=package, mode=FREEZE|UNFREEZE|TOGGLE"
        ActionType.SYS_SHELL -> "param=command, extra=output variable"
        ActionType.SYS_SETTING -> "mode=system|secure|global, param=key, extra=value"
        ActionType.UI_INTERACTION ->
            "mode=CLICK|LONG_CLICK|TYPE|SCROLL_FWD|SCROLL_BACK|READ_TEXT|WAIT, " +
            "target=FOCUS|TEXT, param=text to find, extra=text to type or variable name for READ_TEXT, " +
            "timeoutMs"
        // The allowed modes are taken from ReaderLink.ACTIONS joined with "|", so the prompt
        // follows whatever that list holds when the prompt is built.
        ActionType.SR_ACTION ->
            "mode=${ReaderLink.ACTIONS.joinToString("|")} " +
                "(Nimbus Screen Reader)"
        ActionType.SR_SPEAK -> "param=text, mode=FLUSH|QUEUE (spoken by Nimbus Screen Reader)"
        else -> "no fields"
    }
}
