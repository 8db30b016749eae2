/*
 * Defines the tools an assistant model may call, and builds them in two provider formats from one
 * source. The constants hold the tool names. functions() builds a fresh list of Gemini-style
 * declarations through fn() on every call, then appends SchedTools.functions(). DECL wraps that
 * list under one functionDeclarations object, and OAI calls functions() again and reshapes each
 * entry into an OpenAI-style function tool. Both payloads, and the serialized Gemini string, are
 * computed lazily once and then shared, so declarations(), openAiTools() and declarationsJson can
 * be read in any order.
 */
package com.privarix.app.lightning

import com.privarix.app.sched.SchedTools
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * As a Kotlin object this is a single shared instance. Its by lazy properties use the default
 * synchronized mode, so the first read from any thread builds each payload exactly once, and every
 * later read returns that same instance.
 */
object LtTools {

    /**
     * These strings are passed as the name argument of fn(), so each one is the exact function
     * name the model sees and sends back in a call. Renaming a value changes the tool name in both
     * provider payloads at once, and any code that matches incoming calls by name has to use the
     * same constant.
     */
    const val OPEN_APP = "open_app"
    /**
     * It is listed in SENSITIVE together with SMS and UNINSTALL, and its declaration tells the
     * model the app asks for confirmation, so the model can call it directly without asking the
     * user itself.
     */
    const val CALL = "call_contact"
    /**
     * Both contact and message are required, so a schema-following model must fill in the message
     * text before it calls this tool.
     */
    const val SMS = "send_sms"
    /**
     * The state parameter is required and restricted to on, off or toggle. The same shape is
     * repeated for BT, DATA, HOTSPOT, AIRPLANE, LOCATION, NFC and DND.
     */
    const val WIFI = "set_wifi"
    const val BT = "set_bluetooth"
    const val DATA = "set_mobile_data"
    const val HOTSPOT = "set_hotspot"
    const val AIRPLANE = "set_airplane"
    const val LOCATION = "set_location"
    const val NFC = "set_nfc"
    const val DND = "set_do_not_disturb"
    /**
     * It takes two required enums. reader selects talkback, fmsr or the generic reader, and state
     * is on, off or toggle.
     */
    const val READER = "set_screen_reader"
    /**
     * Its feature enum is the FEATURES list itself, so adding an id to FEATURES also lets the
     * model send it, with no edit to the declaration.
     */
    const val A11Y_FEATURE = "set_a11y_feature"
    /**
     * The mode enum is upper case (SILENT, VIBRATE, NORMAL), while the on/off tools use lower-case
     * states.
     */
    const val RINGER = "set_ringer"
    /**
     * fn() gets no required list here, so level, change and auto are all optional, and no enum is
     * attached to change. The 0 to 100 range appears only in the description text and is not a
     * schema bound.
     */
    const val BRIGHTNESS = "set_brightness"
    /**
     * Only stream is required. change is limited to up or down, and level is a free integer whose
     * 0 to 100 range appears only in the description.
     */
    const val VOLUME = "set_volume"
    /**
     * An empty required list is passed, so state is optional even though it has an enum.
     */
    const val FLASH = "toggle_flashlight"
    /**
     * It is declared with no props, so it has no parameters key, and the OpenAI form gets the
     * empty object schema instead.
     */
    const val SCREENSHOT = "take_screenshot"
    const val LOCK = "lock_screen"
    /**
     * The action enum covers BACK, HOME, RECENTS, NOTIFICATIONS, QUICK_SETTINGS and POWER_DIALOG.
     * GO_BACK, GO_HOME and RECENTS are declared as separate tools as well.
     */
    const val GLOBAL = "global_action"
    const val HELP = "help"
    const val CANCEL = "cancel"
    /**
     * Only text is required. long is an optional boolean for a long press.
     */
    const val UI_TAP = "ui_tap"
    const val UI_TYPE = "ui_type"
    /**
     * direction is required and limited to forward or back.
     */
    const val UI_SCROLL = "ui_scroll"
    /**
     * times is optional and typed integer. Its range of 1 to 5 and its default of 1 are only
     * stated in the description, so the schema does not bound it.
     */
    const val GO_BACK = "go_back"
    const val GO_HOME = "go_home"
    const val RECENTS = "recent_apps"
    /**
     * filter is optional, so an empty call lists everything.
     */
    const val LIST_UI = "list_screen_elements"

    /**
     * The tools in this group read phone or app state or run automation rules, and several of them
     * take only optional parameters.
     */
    const val RUN_RULE = "run_rule"
    const val LIST_RULES = "list_rules"
    /**
     * limit is optional, and its range of 1 to 5 with a default of 3 is written only in the
     * description.
     */
    const val NOTIFS = "read_notifications"
    const val TIME = "get_time_date"
    const val BATTERY = "get_battery"
    /**
     * title is required and channel is optional.
     */
    const val YOUTUBE = "play_youtube_video"
    /**
     * engine is optional, and its valid ids are listed only in the description text, not as an
     * enum.
     */
    const val LIST_VOICES = "list_voices"

    /**
     * Only query is required. The description tells the model to answer in one or two sentences
     * from the returned title, snippet and url.
     */
    const val WEB_SEARCH = "web_search"
    /**
     * provider has an enum but the required list is empty, so the model may leave it out to mean
     * the current provider.
     */
    const val LIST_MODELS = "list_models"
    const val SET_VOICE = "set_voice"
    /**
     * Both provider and model are optional. provider is limited to gemini, openai or groq, and
     * model is free text that may be a partial id.
     */
    const val SET_MODEL = "set_model"
    /**
     * The effect enum is LtSfx.EFFECTS and seconds is optional. Both description strings are built
     * from LtSfx lists at the moment functions() runs.
     */
    const val SFX = "play_sound_effect"
    /**
     * name and state are required. kind is an optional enum of screen_reader, assistant or any,
     * and component is optional free text.
     */
    const val A11Y_SERVICE = "set_a11y_service"
    /**
     * It has no props, so the model sees a parameterless tool in both formats.
     */
    const val LIST_A11Y = "list_a11y_services"
    /**
     * It is the third member of SENSITIVE, next to CALL and SMS.
     */
    const val UNINSTALL = "uninstall_app"
    const val PREVIEW_VOICE = "preview_voice"
    /**
     * edition is required and limited to local, advanced or hybrid.
     */
    const val SET_EDITION = "set_edition"
    /**
     * Only setting carries an enum. value is a free string, because its valid form depends on
     * which setting is chosen, for example a number from 0.5 to 2 for speech_rate.
     */
    const val SET_SETTING = "set_assistant_setting"
    const val LIST_SETTINGS = "get_assistant_settings"
    const val LIST_APPS = "list_apps"
    /**
     * command is required and limited to seven values: toggle, play, pause, next, previous,
     * forward and back.
     */
    const val MEDIA = "media_control"
    const val ANSWER_CALL = "answer_call"
    const val REJECT_CALL = "reject_call"
    /**
     * state is required, but no enum is passed for it, and its description names ON and OFF in
     * upper case, so the schema does not restrict the value.
     */
    const val SPEAKER = "set_speakerphone"
    const val NAMED = "named"

    // Actions that ask the user to confirm first.
    val SENSITIVE: Set<String> = setOf(CALL, SMS, UNINSTALL)

    /** Feature ids accepted by set_a11y_feature. */
    val FEATURES: List<String> = listOf(
        "invert", "magnify", "contrast", "mono", "daltonizer",
        "extra_dim", "captions", "animations", "bold",
        "dark_mode", "battery_saver", "auto_rotate"
    )

    /** Gemini `tools` payload, built once. */
    private val DECL: JsonArray by lazy {
        // The Gemini tools array holds exactly one element, an object whose functionDeclarations
        // array carries every declaration in functions() order.
        JsonArray().apply {
            add(JsonObject().apply {
                // Each functions() call builds new JsonObject instances, so DECL owns its own
                // copies. SchedTools.functions() declarations are appended after the ones built
                // here.
                add("functionDeclarations", JsonArray().apply { functions().forEach { add(it) } })
            })
        }
    }

    /**
     * The serialized text is computed once on first read. If the shared DECL array is changed
     * after that, this string keeps the old content.
     */
    val declarationsJson: String by lazy { DECL.toString() }

    /**
     * Built lazily on first use and then shared. buildOpenAiTools calls functions() again, so this
     * array holds fresh JsonObject instances and not the ones inside DECL, and mutating one
     * provider's payload leaves the other untouched.
     */
    private val OAI: JsonArray by lazy { buildOpenAiTools() }

    // ===== Raw Gemini function declarations =====

    private fun fn(
        name: String,
        desc: String,
        props: Map<String, Pair<String, String>> = emptyMap(),
        required: List<String> = emptyList(),
        enums: Map<String, List<String>> = emptyMap()
    ): JsonObject {
        // Builds one Gemini-style declaration. A function with no props gets no "parameters" key
        // at all, and buildOpenAiTools relies on that: it looks for a missing "parameters" to decide
        // when to put in an empty object schema.
        val fn = JsonObject()
        // name and description are always set, and buildOpenAiTools reads both with asString,
        // relying on fn() to provide them.
        fn.addProperty("name", name)
        fn.addProperty("description", desc)
        // An empty props map skips the whole block, so any required or enums arguments are ignored
        // for that function.
        if (props.isNotEmpty()) {
            val params = JsonObject().apply { addProperty("type", "object") }
            val p = JsonObject()
            // Keys come out in the map's own iteration order. mapOf keeps insertion order, so
            // properties appear in the JSON in the order they were written.
            for ((k, seed) in props) {
                val ps = JsonObject()
                // seed.first is the JSON schema type, for example string, integer or boolean, and
                // seed.second becomes that property's description.
                ps.addProperty("type", seed.first)
                ps.addProperty("description", seed.second)
                // Enums are looked up only for keys that exist in props, so an enums entry with no
                // matching property is silently dropped. For example, VOLUME passes enums for
                // stream and change, and both of them get an enum array.
                enums[k]?.let { vals -> ps.add("enum", JsonArray().apply { vals.forEach { add(it) } }) }
                p.add(k, ps)
            }
            params.add("properties", p)
            // required is copied as given and never checked against props, and an empty list adds
            // no required key. With no required key every property is optional, as in BRIGHTNESS.
            if (required.isNotEmpty()) {
                params.add("required", JsonArray().apply { required.forEach { add(it) } })
            }
            // Only here does fn() get a parameters key. A declaration without props, such as
            // SCREENSHOT, has only name and description.
            fn.add("parameters", params)
        }
        // The returned object is new on every call and is shared with nothing else.
        return fn
    }

    /** OpenAI-compatible `tools` payload (same function set, different shape). */
    private fun buildOpenAiTools(): JsonArray =
        JsonArray().apply {
            // The loop runs over a new functions() list, so the entries come in the same order as
            // in the Gemini payload but are different object instances.
            for (fn in functions()) {
                // Each entry is wrapped as an object with type function and a nested function
                // object.
                add(JsonObject().apply {
                    addProperty("type", "function")
                    add("function", JsonObject().apply {
                        // The name and description strings are copied out of the Gemini-style
                        // declaration, so both formats carry identical text.
                        addProperty("name", fn.get("name").asString)
                        addProperty("description", fn.get("description").asString)
                        // getAsJsonObject returns null when there is no parameters key, and the
                        // elvis then puts in an object schema with an empty properties map. For
                        // example, LOCK becomes {"type":"object","properties":{}} here.
                        add("parameters", fn.getAsJsonObject("parameters")
                            ?: JsonObject().apply { addProperty("type", "object"); add("properties", JsonObject()) })
                    })
                })
            }
        }

    /**
     * The shared lazy array is returned as is, so a caller that mutates it changes what every
     * later caller receives.
     */
    fun declarations(): JsonArray = DECL

    /**
     * This returns the shared lazy OpenAI array, which is built on first call and is not copied on
     * each call.
     */
    fun openAiTools(): JsonArray = OAI

    // All function names in one list, so both provider formats stay identical.
    fun functions(): List<JsonObject> = listOf(
        fn(OPEN_APP, "Open an installed app on the phone.",
            mapOf("app_name" to ("string" to "App name as shown on Android, in Latin letters when the app has a Latin name (e.g. WhatsApp, YouTube, Settings, Camera).")), listOf("app_name")),
        fn(CALL, "Phone call to a contact name or a phone number. The app asks the user to confirm first.",
            mapOf("contact" to ("string" to "Contact name exactly as the user said it, or a phone number.")), listOf("contact")),
        fn(SMS, "Send an SMS text message. The app asks the user to confirm first.",
            mapOf("contact" to ("string" to "Contact name or phone number."), "message" to ("string" to "Message text in the user's language.")), listOf("contact", "message")),
        fn(WIFI, "Turn Wi-Fi on or off.",
            mapOf("state" to ("string" to "on, off or toggle")), listOf("state"), mapOf("state" to listOf("on", "off", "toggle"))),
        fn(BT, "Turn Bluetooth on or off.",
            mapOf("state" to ("string" to "on, off or toggle")), listOf("state"), mapOf("state" to listOf("on", "off", "toggle"))),
        fn(DATA, "Turn mobile data on or off.",
            mapOf("state" to ("string" to "on, off or toggle")), listOf("state"), mapOf("state" to listOf("on", "off", "toggle"))),
        fn(HOTSPOT, "Turn the Wi-Fi hotspot on or off.",
            mapOf("state" to ("string" to "on, off or toggle")), listOf("state"), mapOf("state" to listOf("on", "off", "toggle"))),
        fn(AIRPLANE, "Turn airplane mode on or off.",
            mapOf("state" to ("string" to "on, off or toggle")), listOf("state"), mapOf("state" to listOf("on", "off", "toggle"))),
        fn(LOCATION, "Turn location (GPS) on or off.",
            mapOf("state" to ("string" to "on, off or toggle")), listOf("state"), mapOf("state" to listOf("on", "off", "toggle"))),
        fn(NFC, "Turn NFC on or off.",
            mapOf("state" to ("string" to "on, off or toggle")), listOf("state"), mapOf("state" to listOf("on", "off", "toggle"))),
        fn(DND, "Turn Do Not Disturb on or off.",
            mapOf("state" to ("string" to "on, off or toggle")), listOf("state"), mapOf("state" to listOf("on", "off", "toggle"))),
        fn(READER, "Turn a screen reader on or off: talkback = Google TalkBack, fmsr = Lumen Talk, reader = whichever screen reader the user uses.",
            mapOf("reader" to ("string" to "talkback, fmsr or reader"), "state" to ("string" to "on, off or toggle")),
            listOf("reader", "state"),
            mapOf("reader" to listOf("talkback", "fmsr", "reader"), "state" to listOf("on", "off", "toggle"))),
        fn(A11Y_SERVICE,
            "Turn any installed accessibility service or third-party screen reader on or off by its name (e.g. Select to Speak, Voice Access, Commenter, Jieshuo Max, Jieshuo Lite, Prudence). Keep edition words such as Max or Lite. If the result says several match, ask the user which one.",
            mapOf(
                "name" to ("string" to "Service or app name as the user said it, including Max / Lite and words like screen reader or assistant."),
                "state" to ("string" to "on, off or toggle"),
                "kind" to ("string" to "screen_reader when the user said screen reader (in any language), assistant when they said assistant, else any"),
                "component" to ("string" to "Exact component from list_a11y_services or from an earlier result, when you know which service it is")
            ), listOf("name", "state"),
            mapOf("state" to listOf("on", "off", "toggle"), "kind" to listOf("screen_reader", "assistant", "any"))),
        fn(LIST_A11Y,
            "List the installed accessibility services: full label, app, component, screenReader (true for screen readers) and on. Use it when two services of one app could match, then call set_a11y_service with the exact component."),
        fn(UNINSTALL,
            "Uninstall (delete) an app from the phone. The app always asks the user to confirm with OK or Cancel first and refuses system apps. If the result says several match, ask the user which one.",
            mapOf("app_name" to ("string" to "App name as the user said it, including edition words such as Max or Lite.")), listOf("app_name")),
        fn(A11Y_FEATURE, "Turn a system accessibility or display feature on or off.",
            mapOf(
                "feature" to ("string" to "invert = color inversion, magnify = magnification, " +
                    "contrast = high-contrast text, mono = mono audio, daltonizer = color correction, " +
                    "extra_dim, captions, animations, bold = bold text, dark_mode, battery_saver, auto_rotate"),
                "state" to ("string" to "on, off or toggle")
            ), listOf("feature", "state"),
            mapOf("feature" to FEATURES, "state" to listOf("on", "off", "toggle"))),
        fn(RINGER, "Set the ringer mode.",
            mapOf("mode" to ("string" to "SILENT, VIBRATE or NORMAL")), listOf("mode"), mapOf("mode" to listOf("SILENT", "VIBRATE", "NORMAL"))),
        fn(BRIGHTNESS, "Set screen brightness.",
            mapOf(
                "level" to ("integer" to "0 to 100 percent"),
                "change" to ("string" to "up or down, when no level is given"),
                "auto" to ("boolean" to "true for automatic brightness, false to turn automatic off")
            )),
        fn(VOLUME, "Set or change a volume level.",
            mapOf(
                "stream" to ("string" to "media, ring, alarm, notification or call"),
                "level" to ("integer" to "0 to 100 percent"),
                "change" to ("string" to "up or down, when no level is given")
            ), listOf("stream"), mapOf("stream" to listOf("media", "ring", "alarm", "notification", "call"), "change" to listOf("up", "down"))),
        fn(FLASH, "Turn the flashlight (torch) on, off or toggle it.",
            mapOf("state" to ("string" to "on, off or toggle")), emptyList(),
            mapOf("state" to listOf("on", "off", "toggle"))),
        fn(SCREENSHOT, "Take a screenshot."),
        fn(LOCK, "Lock the phone (screen off)."),
        fn(GO_BACK, "Press the system Back button (go back one screen), times 1 to 5. " +
            "Call it immediately, without asking, when the user says go back / back / return, " +
            "or twice / three times.",
            mapOf("times" to ("integer" to "how many times, 1 to 5 (default 1)"))),
        fn(LIST_UI, "List the buttons, items and fields on the current screen (all windows, also " +
            "items further down lists), with their exact names. Use it when ui_tap / tap_element " +
            "did not find something, then tap with an exact name.",
            mapOf("filter" to ("string" to "optional: only names similar to this"))),
        fn(GO_HOME, "Go to the home screen (system Home button)."),
        fn(RECENTS, "Show the recent apps screen (system Overview / Recents button)."),
        fn(GLOBAL, "System navigation.",
            mapOf("action" to ("string" to "BACK, HOME, RECENTS, NOTIFICATIONS, QUICK_SETTINGS or POWER_DIALOG")), listOf("action"),
            mapOf("action" to listOf("BACK", "HOME", "RECENTS", "NOTIFICATIONS", "QUICK_SETTINGS", "POWER_DIALOG"))),
        fn(UI_TAP, "Tap (or long-press) a button or item on the current screen, found by its visible " +
            "text or label. Call open_app first when the user names an app; this waits for the " +
            "screen to load. Pass the name as the user said it (English words written in Arabic " +
            "letters are fine). If it fails, the result lists the elements on screen: retry once " +
            "with the closest exact name, or ask the user when it says which of two.",
            mapOf(
                "text" to ("string" to "Visible text or label of the element, as the user said it."),
                "long" to ("boolean" to "true for a long press")
            ), listOf("text")),
        fn(UI_TYPE, "Type text into the focused text field.",
            mapOf("text" to ("string" to "What to type.")), listOf("text")),
        fn(UI_SCROLL, "Scroll the current screen.",
            mapOf("direction" to ("string" to "forward (down) or back (up)")), listOf("direction"), mapOf("direction" to listOf("forward", "back"))),
        fn(RUN_RULE, "Run one of the user's Lumen Flow automation rules by its name.",
            mapOf("rule_name" to ("string" to "Rule name as the user said it.")), listOf("rule_name")),
        fn(LIST_RULES, "List the names of the user's automation rules."),
        fn(NOTIFS, "Read the latest notifications on the phone.",
            mapOf("limit" to ("integer" to "How many, 1 to 5 (default 3)"))),
        fn(TIME, "Get the current local time, date and day of the week on the phone."),
        fn(BATTERY, "Get the battery level and whether the phone is charging."),
        fn(YOUTUBE, "Play a YouTube video: searches YouTube for the title (and channel) and " +
            "starts the first video result. No key needed.",
            mapOf(
                "title" to ("string" to "Video title or topic, as the user said it."),
                "channel" to ("string" to "Channel name, only if the user named one.")
            ), listOf("title")),
        fn(LIST_VOICES, "List this assistant's voices. With engine (gemini, cartesia, eleven, " +
            "phone, espeak, sherpa): that engine's voices, numbered, so the user can pick one by " +
            "name or number with set_voice. Without engine: every engine with a short sample of " +
            "each. Use for 'what voices do you have' / 'list all Gemini voices'.",
            mapOf("engine" to ("string" to "Optional engine id."))),
        fn(PREVIEW_VOICE, "Play a short sample of one voice without changing the current voice.",
            mapOf("name" to ("string" to "Voice or engine name as the user said it, e.g. Kareem, Kore, Raed, Cartesia, ElevenLabs, Gemini, phone voice, eSpeak.")), listOf("name")),
        fn(SET_VOICE, "Change this assistant's own speaking voice. Refuses (and says so) when the " +
            "engine needs a key that is missing.",
            mapOf("name" to ("string" to "Voice or engine name as the user said it.")), listOf("name")),
        fn(LIST_MODELS, "List the chat models of a provider and the one in use.",
            mapOf("provider" to ("string" to "gemini, openai or groq; empty = current")), emptyList(),
            mapOf("provider" to listOf("gemini", "openai", "groq"))),
        fn(SET_MODEL, "Switch this assistant's chat provider and/or model. Refuses when the provider has no key.",
            mapOf(
                "provider" to ("string" to "gemini, openai or groq"),
                "model" to ("string" to "Model id or part of it, if the user named one.")
            ), emptyList(), mapOf("provider" to listOf("gemini", "openai", "groq"))),
        fn(SET_EDITION, "Switch this assistant's edition: local (on-device only), advanced (cloud), " +
            "hybrid (on-device first, then cloud).",
            mapOf("edition" to ("string" to "local, advanced or hybrid")), listOf("edition"), mapOf("edition" to listOf("local", "advanced", "hybrid"))),
        fn(SET_SETTING, "Change one of this assistant's settings: speech_rate (faster, slower, " +
            "normal or a number 0.5-2), via_reader (on/off: phone voice speaks through the screen " +
            "reader), slow_fallback (cartesia, phone or off), speech_recognition (phone, auto or " +
            "groq), sound_effects (on/off: ambient effects like laughter after a joke).",
            mapOf(
                "setting" to ("string" to "speech_rate, via_reader, slow_fallback, speech_recognition or sound_effects"),
                "value" to ("string" to "new value")
            ), listOf("setting", "value"), mapOf("setting" to listOf("speech_rate", "via_reader", "slow_fallback", "speech_recognition", "sound_effects"))),
        fn(LIST_SETTINGS, "Say the assistant's current edition, voice, provider/model and speak-via-reader setting."),
        fn(LIST_APPS, "List the installed apps and Settings screens (Accessibility, Wi-Fi, " +
            "Bluetooth, Display, Sound, Battery, Location) with the names open_app accepts, " +
            "Arabic and English. Optional filter returns the closest 25.",
            mapOf("filter" to ("string" to "Part of the name, optional."))),
        fn(ANSWER_CALL, "Answer the phone call that is ringing now."),
        fn(REJECT_CALL, "Reject the ringing phone call, or hang up the current call."),
        fn(SPEAKER, "Turn the speakerphone on or off during a call.",
            mapOf("state" to ("string" to "ON or OFF")), listOf("state")),
        fn(WEB_SEARCH, "Search the web for current information (news, phone release dates, prices). " +
            "Returns the top results with title, snippet and url; answer from them in one or two sentences.",
            mapOf("query" to ("string" to "Search words, in English for product names (e.g. Honor Magic V5 release date).")), listOf("query")),
        fn("start_timer", "ONLY if the user explicitly asked for a timer with a duration, or inside a game " +
            "the user asked for (never because of praise or chat). Start a real ticking game timer " +
            "(riddle / quiz / guess / any 'you have N seconds' or countdown) - REQUIRED whenever you give " +
            "the user a time limit; the clock ticks for the whole time. Call it right after asking the " +
            "question, then stop talking; the user answers while it ticks. When it runs out you get a " +
            "TIME IS UP app event (say \u0627\u0646\u062a\u0647\u0649 \u0627\u0644\u0648\u0642\u062a) and must reveal the answer then. " +
            "Call it ONCE per question (a second call does not restart it).",
            mapOf(
                "seconds" to ("integer" to "Length, default 12 (10-15 for a riddle)"),
                "answer" to ("string" to "The correct answer (kept secret, reminded at timeout)")
            ), emptyList()),
        fn("stop_timer", "Stop the game timer: result=correct when the user answered right " +
            "(plays the correct sound), cancel otherwise.",
            mapOf("result" to ("string" to "correct or cancel")), listOf("result"),
            mapOf("result" to listOf("correct", "cancel"))),
        fn("game_score", "Only during a game the user asked for. Keep the game score: action=add " +
            "(player user or assistant, points default 1), reset (new game) or get. Returns the score.",
            mapOf(
                "action" to ("string" to "add, reset or get"),
                "player" to ("string" to "user or assistant"),
                "points" to ("integer" to "points to add, default 1"),
                "game" to ("string" to "game name, e.g. riddles, rps, quiz")
            ), listOf("action"),
            mapOf("action" to listOf("add", "reset", "get"), "player" to listOf("user", "assistant"))),
        fn("set_ambience", "Only in a story or game the user asked for, or when the user asks for a sound. " +
            "Play a quiet background ambience loop under your voice (stories, games, relaxing) or turn it off.",
            mapOf("scene" to ("string" to "One of: ${LtSfx.SCENES.joinToString(", ")}, or off")), listOf("scene"),
            mapOf("scene" to (LtSfx.SCENES + "off"))),
        fn("rps_reveal", "Rock-paper-scissors (only in a game the user asked for): call when the user " +
            "said his hand. The APP reveals its own hand, locked before he chose, decides the result, " +
            "plays the sound and keeps score. Never pick a hand yourself.",
            mapOf("user_hand" to ("string" to "the user's words for his hand (rock, paper or scissors; Arabic is fine)")),
            listOf("user_hand")),
        fn("rps_start", "Rock-paper-scissors: start a round. The app secretly locks its hand now " +
            "(before the user chooses). Then say \u0627\u062e\u062a\u0631\u062a\u060c \u062f\u0648\u0631\u0643 and wait."),
        fn("number_start", "Guess the number: the app locks a secret number in [min, max] " +
            "(default 1-100). You never know it.",
            mapOf(
                "min" to ("integer" to "lowest, default 1"),
                "max" to ("integer" to "highest, default 100")
            ), emptyList()),
        fn("number_guess", "Guess the number: check the user's guess against the app's secret; " +
            "returns higher / lower / correct and plays the sound.",
            mapOf("guess" to ("integer" to "the user's number")), listOf("guess")),
        fn("real_sounds", "When the user asks how something SOUNDS (a planet, the Sun, a storm, Mars, " +
            "a whale, an earthquake, \"\u0623\u063a\u0631\u0628 \u0623\u0635\u0648\u0627\u062a \u0627\u0644\u0641\u0636\u0627\u0621\"...): " +
            "find REAL recordings (spacecraft, instruments, field recordings - never synthesized). " +
            "Returns the list with what each one is. If none exists, say so honestly. Also curated " +
            "tracks (\u0645\u0633\u0627\u0631\u0627\u062a): pass e.g. \"\u0645\u0633\u0627\u0631 \u0627\u0644\u0645\u0631\u064a\u062e\" to play a whole " +
            "track in order, or \"\u0627\u0644\u0645\u0633\u0627\u0631\u0627\u062a\" to list them. His words may be misheard: " +
            "\"\u0634\u062e\u0635\u064a\u0629 X\" or \"\u0634\u063a\u0644 \u0635\u0648\u062a X\" both mean play the sound of X; " +
            "\"\u0627\u0644\u0645\u0637\u0627\u0631\u062f\u064a\" = \u0639\u0637\u0627\u0631\u062f (Mercury). When he asks to hear a sound, call this at once.",
            mapOf(
                "query" to ("string" to "what he wants to hear, in his words"),
                "count" to ("integer" to "how many sounds he asked for, default 1")
            ), listOf("query")),
        fn("real_sound_play", "Play real recording number n from real_sounds, after your words. Say " +
            "first which one it is and why it sounds like that, call this LAST, then stop talking; " +
            "you are told when it ended.",
            mapOf("n" to ("integer" to "1-based number in the list")), listOf("n")),
        fn("stop_sound", "Stop every sound of yours that is playing now (a real recording from " +
            "real_sounds, an effect, an ambience). Call it at once when the user says " +
            "\u0648\u0642\u0641 \u0627\u0644\u0635\u0648\u062a, \u0637\u0641\u064a \u0627\u0644\u0635\u0648\u062a, \u0628\u0633, stop the sound; then say one very short word."),
        fn("quiz_question", "Trivia, quiz or riddle in a game the user asked for: give the question " +
            "AND its answer BEFORE asking. The app stores the answer, starts the ticking clock and " +
            "judges his reply in code; you then get an APP VERDICT. Never judge his answer yourself " +
            "against a different answer.",
            mapOf(
                "question" to ("string" to "the question / riddle you will ask"),
                "answer" to ("string" to "the correct short answer"),
                "synonyms" to ("string" to "other accepted answers, comma separated (Arabic and English spellings)"),
                "seconds" to ("integer" to "time limit, default 15")
            ), listOf("question", "answer")),
        fn("game_start", "Only when a game the user asked for begins: plays a short energetic start jingle."),
        fn("answer_result", "Only in a game the user asked for: you judged the user's answer to a " +
            "quiz / riddle question; the app plays the correct or wrong sound.",
            mapOf("result" to ("string" to "correct or wrong")), listOf("result"),
            mapOf("result" to listOf("correct", "wrong"))),
        fn(MEDIA, "Control the media playing in any app (YouTube, music, podcasts): play/pause, " +
            "play, pause, next, previous, forward 10 s, back 10 s.",
            mapOf("command" to ("string" to "toggle, play, pause, next, previous, forward or back")), listOf("command"),
            mapOf("command" to listOf("toggle", "play", "pause", "next", "previous", "forward", "back"))),
        fn(SFX, "Only in a story or game the user asked for, or when the user asks for a sound; never " +
            "on plain chat or praise. Play a short realistic sound effect exactly at this moment of your " +
            "reply - before you speak (suspense before a riddle), between sentences (right after a " +
            "punchline) or at the end. See the effects list in your instructions. Do not mention it.",
            mapOf(
                "effect" to ("string" to "Effect id: " + LtSfx.EFFECTS.joinToString(", ")),
                "seconds" to ("integer" to "Length in seconds for looping effects (" +
                    LtSfx.LOOPS.joinToString(", ") + "); for tick: exactly the countdown you announced")
            ), listOf("effect"),
            mapOf("effect" to LtSfx.EFFECTS))
    ) + SchedTools.functions()
}
