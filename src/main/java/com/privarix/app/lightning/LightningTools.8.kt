package com.privarix.app.lightning

import android.content.Context
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.sched.SchedTools
import com.privarix.app.system.ShizukuShell
import com.privarix.app.util.MediaControl
import com.google.gson.JsonObject
import java.text.DateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LightningTools(val c: Context) {

    /**
     * Fallback handler for tool names this class does not know. It is volatile so a handler set on
     * another thread is seen here. It is consulted only after the scheduler tools.
     */
    @Volatile private var self: (suspend (LtCall) -> JsonObject?)? = null

    /**
     * Dispatches one tool call by exact name. Names not matched below go first to SchedTools, then
     * to the fallback handler, and otherwise fail with "unknown tool".
     */
    suspend fun exec(call: LtCall): JsonObject? = when (call.name) {
        "open_app" -> openApp(call.str("app_name"))
        "list_apps" -> listApps(call.str("filter"))
        "answer_call" -> run(GestureAction(ActionType.CALL_ANSWER))
        "reject_call" -> run(GestureAction(ActionType.CALL_REJECT))
        "set_speakerphone" -> speaker(call.str("state").uppercase() != "OFF")
        "call_contact" -> {
            // The return leaves exec with a failure, so no call is attempted when the contact
            // cannot be resolved.
            val ct = resolve(call.str("contact")) ?: return Lt.fail(notFound(call.str("contact")))
            // A null result from run is reported as the contact not being found. The same message
            // is used as when resolving fails.
            run(GestureAction(ActionType.CALL_CONTACT, contactId = ct.number, contactName = ct.name),
                s(R.string.lt_calling, ct.name))
                ?: Lt.fail(notFound(call.str("contact")))
        }
        "send_sms" -> {
            // The contact is resolved before the message is checked. An unknown contact is
            // therefore reported even if the message is also blank.
            val ct = resolve(call.str("contact")) ?: return Lt.fail(notFound(call.str("contact")))
            val msg = call.str("message")
            // A blank message, including whitespace only, is refused and nothing is sent.
            if (msg.isBlank()) return Lt.fail(s(R.string.lt_sms_empty))
            run(GestureAction(ActionType.SMS_SEND, contactId = ct.number, contactName = ct.name, textPayload = msg),
                s(R.string.lt_sms_sent, ct.name))
                ?: Lt.fail(notFound(call.str("contact")))
        }
        "set_wifi" -> sys(ActionType.NET_WIFI, call.str("state"), R.string.lt_n_wifi)
        "set_bluetooth" -> sys(ActionType.SYS_BLUETOOTH, call.str("state"), R.string.lt_n_bt)
        "set_mobile_data" -> sys(ActionType.SYS_MOBILE_DATA, call.str("state"), R.string.lt_n_data)
        "set_hotspot" -> sys(ActionType.SYS_HOTSPOT, call.str("state"), R.string.lt_n_hotspot)
        "set_airplane" -> sys(ActionType.NET_AIRPLANE, call.str("state"), R.string.lt_n_airplane)
        "set_location" -> sys(ActionType.NET_LOCATION, call.str("state"), R.string.lt_n_location)
        "set_nfc" -> sys(ActionType.NET_NFC, call.str("state"), R.string.lt_n_nfc)
        "set_do_not_disturb" -> sys(ActionType.SYS_DND, call.str("state"), R.string.lt_n_dnd)
        "set_screen_reader" -> reader(call.str("reader"), call.str("state"))
        "set_a11y_service" -> a11yService(call.str("name"), call.str("state"), call.str("component"), kindArg(call))
        "list_a11y_services" -> Lt.ok(s(R.string.lt_a11y_list, services().size), serviceList(services()))
        "uninstall_app" -> uninstall(call)
        "set_a11y_feature" -> feature(call.str("feature"), call.str("state"))
        "named" -> named(call.str("name"), call.str("state"))
        "set_ringer" -> {
            // Any mode outside the three known ones falls back to NORMAL. For example, "loud" or
            // an empty string rings normally.
            val mode = call.str("mode").uppercase().let { if (it in setOf("SILENT", "VIBRATE", "NORMAL")) it else "NORMAL" }
            run(GestureAction(ActionType.SOUND_RINGER, globalAction = mode),
                s(when (mode) { "SILENT" -> R.string.lt_ringer_silent; "VIBRATE" -> R.string.lt_ringer_vibrate
                    else -> R.string.lt_ringer_normal }))
        }
        "set_brightness" -> brightness(call)
        "set_volume" -> volume(call)
        "toggle_flashlight" -> flash(call.str("state"))
        "take_screenshot" ->
            if (ShizukuShell.unavailableReason(c) == null)
                // When the Shizuku shell is usable the shell screenshot is taken. Otherwise the
                // accessibility global action is used, and both report the same text.
                run(GestureAction(ActionType.SYS_SCREENSHOT), s(R.string.lt_screenshot_done))
            else run(GestureAction(ActionType.UI_GLOBAL, globalAction = "SCREENSHOT"),
                s(R.string.lt_screenshot_done))
        "lock_screen" ->
            if (ShizukuShell.unavailableReason(c) == null)
                // The lock follows the same rule: the shell lock when Shizuku is usable, otherwise
                // the global LOCK_SCREEN action.
                run(GestureAction(ActionType.SYS_LOCK), s(R.string.lt_locked))
            else run(GestureAction(ActionType.UI_GLOBAL, globalAction = "LOCK_SCREEN"),
                s(R.string.lt_locked))
        // Reads the screen elements off the main thread.
        "list_screen_elements" -> withContext(Dispatchers.Default) { listElements(call.str("filter")) }
        "go_back" -> goBack(((try { call.int("times") } catch (e: Exception) { null }) ?: 1).coerceIn(1, 5))
        "go_home" -> run(GestureAction(ActionType.UI_GLOBAL, globalAction = "HOME"), s(R.string.lt_done_plain))
        "recent_apps" -> run(GestureAction(ActionType.UI_GLOBAL, globalAction = "RECENTS"), s(R.string.lt_done_plain))
        "global_action" -> {
            // Only these six global actions are passed on, after upper-casing. Any other value
            // fails without running anything.
            val a = call.str("action").uppercase()
            if (a !in setOf("BACK", "HOME", "RECENTS", "NOTIFICATIONS", "QUICK_SETTINGS", "POWER_DIALOG"))
                Lt.fail("unknown action")
            else run(GestureAction(ActionType.UI_GLOBAL, globalAction = a), s(R.string.lt_done_plain))
        }
        "ui_tap" -> tap(call.str("text"), call.bool("long") == true)
        "ui_type" -> run(GestureAction(ActionType.UI_INTERACTION, globalAction = "TYPE", targetNode = "FOCUS",
            textPayload = call.str("text"), timeoutMs = 4000), s(R.string.lt_typed))
        "ui_scroll" -> {
            // The match is exact and case-sensitive. Any direction other than "back", including
            // "Back" or an empty string, scrolls forward.
            val back = call.str("direction") == "back"
            run(GestureAction(ActionType.UI_INTERACTION,
                globalAction = if (back) "SCROLL_BACK" else "SCROLL_FWD",
                targetNode = "FOCUS", timeoutMs = 2000), s(R.string.lt_done_plain))
        }
        "run_rule" -> runRule(call.str("rule_name"))
        "list_rules" -> listRules()
        "read_notifications" -> notifications((call.int("limit") ?: 3).coerceIn(1, 5))
        "get_time_date" -> {
            // One Date is taken so the whole reply describes a single instant.
            val now = java.util.Date()
            // A value other than "time" or "date" gives the full date and short time plus the
            // default zone id.
            val what = call.str("what")
            val text = when (what) {
                "time" -> s(R.string.lt_time_is, java.text.DateFormat.getTimeInstance(java
                    .text.DateFormat.SHORT).format(now))
                "date" -> s(R.string.lt_date_is, java.text.DateFormat.getDateInstance(java
                    .text.DateFormat.FULL).format(now))
                else -> DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, Locale
                        .getDefault()).format(now) + " (" + TimeZone.getDefault().id + ")"
            }
            Lt.ok(text)
        }
        "get_battery" -> battery()
        "play_sound_effect" -> {
            // The effect name is resolved once. Three gates are then tried in order: effects
            // already allowed, the user's context permitting this effect, and the spam limiter.
            val fxName = LtSfx.of(call.str("effect") ?: "")
            if (LtUserIntent.fxAllowed()) sfx(call.str("effect"), call.int("seconds") ?: 0)
            else if (fxName != null && LtUserIntent.mayPlay(fxName)) {
                // The grant is recorded before the sound is played. The log line notes which gate
                // let it through.
                LtReact.grant(fxName); LtFxLog.add("model effect $fxName: context ok")
                sfx(call.str("effect"), call.int("seconds") ?: 0)
            }
            else if (fxName != null && FxSpam.ok(System.currentTimeMillis())) {
                LtReact.grant(fxName); LtFxLog.add("model effect $fxName: played (the model asked for it)")
                sfx(call.str("effect"), call.int("seconds") ?: 0)
            }
            else {
                // A refusal is logged as either an unknown effect name or the limiter holding it
                // back.
                LtFxLog.add("model effect ${fxName ?: call.str("effect")}: " + if (fxName == null) "unknown effect" else "held back (too many effects in a row)")
                Lt.fail("REFUSED by the app: sound effects and ambience only in a story or game the user asked for, or when the user asks for a sound. Just reply normally.")
            }
        }

        "start_timer" ->
            if (!LtUserIntent.timerAllowed()) Lt.fail("REFUSED by the app: the user did not ask for a timer or a game. Never start a timer on your own; only when the user explicitly asks for a timer with a duration, or during a game the user asked for. Just reply normally.")
            else LtGames.start(call.int("seconds"), call.str("answer"))

        "stop_timer" -> LtGames.stop(call.str("result"))

        "game_score" ->
            if (!LtUserIntent.gameAllowed()) Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
            else LtGames.scoreOp(call.str("action"), call.str("player"), call.int("points"), call.str("game"))

        "set_ambience" ->
            if (!LtUserIntent.fxAllowed() && LtSfx.scene(call.str("scene") ?: "") != "off") Lt.fail("REFUSED by the app: sound effects and ambience only in a story or game the user asked for, or when the user asks for a sound. Just reply normally.")
            else ambience(call.str("scene"))

        "rps_reveal" ->
            if (!LtUserIntent.gameAllowed()) Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
            else LtFair.rpsReveal(call.str("user_hand")) { sfxSink(it) }
        "rps_start" ->
            if (!LtUserIntent.gameAllowed()) Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
            else LtFair.rpsStart { sfxSink(it) }
        "number_start" ->
            if (!LtUserIntent.gameAllowed()) Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
            else LtFair.numberStart(call.int("min"), call.int("max")) { sfxSink(it) }
        "number_guess" ->
            if (!LtUserIntent.gameAllowed()) Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
            else LtFair.numberGuess(call.int("guess")) { sfxSink(it) }
        "game_start" ->
            if (!LtUserIntent.gameAllowed()) Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
            else { LtFair.sound("game_start") { sfxSink(it) }; Lt.ok("Start sound played. Begin the game.") }

        "real_sounds" -> {
            // The sound catalogue is loaded before every search, so find works on the first call.
            LtRealSounds.load(c)
            LtRealSounds.find(call.str("query"), call.int("count"))
        }
        "real_sound_play" -> LtRealSounds.play(call.int("n"))
        "stop_sound" ->
            if (!LtRealSounds.stopAskedRecently()) Lt.fail("He did not ask to stop the sound, so it keeps playing. Call stop_sound only right after he says stop.")
            else {
                // Stopping is refused unless the user asked to stop recently.
                LtRealSounds.stopAll("stop_sound (he asked)")
                // An error from sfxStop is ignored so the success reply still follows stopAll.
                try { sfxStop() } catch (e: Exception) {}
                Lt.ok("Every sound is stopped.")
            }

        "quiz_question" ->
            LtGameFlow.quiz(call.str("question"), call.str("answer"), call.str("synonyms")
                .split(Regex("[,\u060c;|]")).map { it.trim() }, call.int("seconds"))
        "answer_result" ->
            if (!LtUserIntent.gameAllowed()) Lt.fail("REFUSED by the app: the user did not ask for a game. Only play games when the user explicitly asks. Just reply normally.")
            else LtFair.answerResult(call.str("result")) { sfxSink(it) }

        "web_search" -> webSearch(call.str("query"))

        "media_control" -> {
            // Unrecognised commands, including an empty one, toggle play and pause.
            val cmd = when (call.str("command").lowercase()) {
                "pause", "stop" -> MediaControl.Cmd.PAUSE
                "next" -> MediaControl.Cmd.NEXT
                "prev", "previous" -> MediaControl.Cmd.PREV
                "rewind", "back" -> MediaControl.Cmd.BACK
                "forward" -> MediaControl.Cmd.FWD
                "play" -> MediaControl.Cmd.PLAY
                else -> MediaControl.Cmd.TOGGLE
            }
            // A false result from MediaControl.run is reported as there being nothing to control.
            if (MediaControl.run(c, cmd)) Lt.ok("${MediaControl.label(c, cmd)} done.")
            else Lt.fail("No media to control.")
        }

        "help" -> Lt.ok(s(R.string.lt_help))
        "cancel" -> Lt.ok(s(R.string.lt_cancelled))
        "play_youtube_video" -> youtube(call.str("title"), call.str("channel"))
        else -> when {
            // Scheduler tools run on the IO dispatcher.
            call.name in SchedTools.NAMES -> withContext(Dispatchers.IO) { SchedTools.exec(c, call) }
            // A null result from the fallback handler is turned into the "unknown tool" failure.
            self != null -> self?.invoke(call) ?: Lt.fail("unknown tool")
            else -> Lt.fail("unknown tool")
        }
    }
}
