/*
 * Holds the fixed tables behind the action-mapping UI: the actions a user can map, the categories
 * that group them, the argument each one asks for and whether it needs the Shizuku companion. It
 * also holds the condition kinds and the option arrays used for action arguments. Each Type's cat
 * indexes CATEGORIES, and its ask names the argument kind; CondType pairs a name and label with an
 * ask the same way. The lookups type, label and cond scan their lists in order and return the
 * first exact match, so names must stay unique. The option arrays come in pairs, a stored value
 * array and a string resource array that share indexes.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R

/** The user-mapped actions, grouped into categories. */
object Catalog {

    /** Category indexes into [CATEGORIES]. */
    private const val READER = 0
    /**
     * These values run from 0 to 5 with no gaps and must match positions in CATEGORIES. APPS = 1
     * selects fsrx_acat_apps, and SYSTEM = 5 selects fsrx_acat_system.
     */
    private const val APPS = 1
    private const val SOUND = 2
    private const val UI = 3
    private const val NET = 4
    private const val SYSTEM = 5
    /**
     * Category titles as string resource ids, in the order the constants above index them.
     * CATEGORIES[type.cat] gives a type's group title, so reordering this array relabels every
     * action's group. A new category needs both a new constant and an entry at that position.
     */
    val CATEGORIES = intArrayOf(
        R.string.acat_reader, R.string.fsrx_acat_apps, R.string.fsrx_acat_sound,
        R.string.fsrx_acat_ui, R.string.fsrx_acat_net, R.string.fsrx_acat_system
    )

    /**
     * One mappable action. name is the key matched by type and label, label is its string
     * resource, cat is an index into CATEGORIES, and ask is the argument kind, where NONE means no
     * argument. Because ask comes before shizuku, an entry that needs Shizuku but takes no
     * argument must pass shizuku by name, as SYS_SCREEN_OFF and the CALL_ entries do.
     */
    class Type(
        val name: String,
        val label: Int,
        val cat: Int,
        val ask: Ask = Ask.NONE,
        /** Needs the Shizuku companion. */
        val shizuku: Boolean = false
    )

    /**
     * Kinds of argument an action or condition can ask for; both Type and CondType default to
     * NONE. Several kinds share a name with an option array below, such as TOGGLE with
     * TOGGLE_MODES, RINGER with RINGER and BRIGHT with BRIGHT.
     */
    enum class Ask {
        NONE, NAV, TEXT, TOGGLE, GLOBAL, APP, VOLUME, RINGER, MS, SWIPE, INTERACT, BRIGHT,
        SETTING, NOTIF, FMD_RULE, TTS, SHELL, NUMBER, INTENT, A11Y, YT, ACTIVITY
    }

    /**
     * Entries of one category sit together under its heading, and every cat value used is one of
     * the six constants. Lookups scan this list from the top, so a duplicated name would hide the
     * later entry. Every NET entry takes Ask.TOGGLE and sets shizuku, while TOGGLE_FLASHLIGHT in
     * APPS takes a toggle argument without Shizuku.
     */
    val TYPES = listOf(
        // ── Reader ───────────────────────────────────────────────────────────────
        Type("READER_NEXT", R.string.a_rd_next, READER),
        Type("READER_PREV", R.string.a_rd_prev, READER),
        Type("READER_FIRST", R.string.a_rd_first, READER),
        Type("READER_LAST", R.string.a_rd_last, READER),
        Type("ITEM_ACTION_NEXT", R.string.a_item_act_next, READER),
        Type("ITEM_ACTION_PREV", R.string.a_item_act_prev, READER),
        Type("ITEM_CONTENT", R.string.a_item_content, READER),
        Type("PASS_THROUGH_TOGGLE", R.string.a_pass_through, READER),
        Type("ITEM_SPELL", R.string.a_item_spell, READER),
        Type("READER_TIME", R.string.a_rd_time, READER),
        Type("READER_BATTERY", R.string.a_rd_battery, READER),
        Type("READER_LOCATION", R.string.a_rd_location, READER),
        Type("READER_STATUS", R.string.a_rd_status, READER),
        Type("READER_PITCH_UP", R.string.a_rd_pitch_up, READER),
        Type("READER_PITCH_DOWN", R.string.a_rd_pitch_down, READER),
        Type("READER_VOL_UP", R.string.a_rd_vol_up, READER),
        Type("READER_VOL_DOWN", R.string.a_rd_vol_down, READER),
        Type("EDIT_CHAR_NEXT", R.string.a_ed_char_next, READER),
        Type("EDIT_CHAR_PREV", R.string.a_ed_char_prev, READER),
        Type("EDIT_WORD_NEXT", R.string.a_ed_word_next, READER),
        Type("EDIT_WORD_PREV", R.string.a_ed_word_prev, READER),
        Type("EDIT_LINE_NEXT", R.string.a_ed_line_next, READER),
        Type("EDIT_LINE_PREV", R.string.a_ed_line_prev, READER),
        Type("ITEM_ADJUST_UP", R.string.a_item_adj_up, READER),
        Type("ITEM_ADJUST_DOWN", R.string.a_item_adj_down, READER),
        Type("READER_ACTIVATE", R.string.a_rd_activate, READER),
        Type("READER_LONG_PRESS", R.string.a_rd_long_press, READER),
        Type("READER_GRAN_NEXT", R.string.a_rd_gran_next, READER),
        Type("READER_GRAN_PREV", R.string.a_rd_gran_prev, READER),
        Type("READER_NAV", R.string.a_rd_nav, READER, Ask.NAV),
        Type("READER_LABEL", R.string.a_rd_label, READER),
        Type("EDIT_SELECT_MODE", R.string.a_ed_select, READER),
        Type("EDIT_SELECT_ALL", R.string.a_ed_all, READER),
        Type("EDIT_COPY", R.string.a_ed_copy, READER),
        Type("EDIT_CUT", R.string.a_ed_cut, READER),
        Type("EDIT_PASTE", R.string.a_ed_paste, READER),
        Type("EDIT_START", R.string.a_ed_start, READER),
        Type("EDIT_END", R.string.a_ed_end, READER),
        Type("READER_LOCAL_MENU", R.string.a_rd_local_menu, READER),
        Type("READER_GLOBAL_MENU", R.string.a_rd_global_menu, READER),
        Type("READER_SEARCH", R.string.a_rd_search, READER),
        Type("READER_SEARCH_NEXT", R.string.a_rd_search_next, READER),
        Type("READER_SEARCH_PREV", R.string.a_rd_search_prev, READER),
        Type("READER_READ_CURSOR", R.string.a_rd_read_cursor, READER),
        Type("NOTIF_HISTORY", R.string.a_nt_history, READER),
        Type("NOTIF_LAST", R.string.a_nt_last, READER),
        Type("READER_READ_TOP", R.string.a_rd_read_top, READER),
        Type("READER_READ_NEXT", R.string.a_rd_read_next, READER),
        Type("READER_STOP_SPEECH", R.string.a_rd_stop, READER),
        Type("READER_REPEAT", R.string.a_rd_repeat, READER),
        Type("READER_SPELL", R.string.a_rd_spell, READER),
        Type("READER_DESCRIBE", R.string.a_rd_describe, READER),
        Type("READER_SCREEN_SUMMARY", R.string.a_rd_screen_summary, READER),
        Type("READER_AI_DESCRIBE", R.string.a_rd_ai_describe, READER),
        Type("READER_AI_TRANSLATE", R.string.a_rd_ai_translate, READER),
        Type("READER_COPY_LAST", R.string.a_rd_copy_last, READER),
        Type("READER_COPY_FOCUSED", R.string.a_rd_copy_focused, READER),
        Type("READER_SCROLL_FORWARD", R.string.a_rd_scroll_fwd, READER),
        Type("READER_SCROLL_BACKWARD", R.string.a_rd_scroll_back, READER),
        Type("READER_WINDOW_NEXT", R.string.a_rd_window_next, READER),
        Type("READER_WINDOW_PREV", R.string.a_rd_window_prev, READER),
        Type("READER_RATE_UP", R.string.a_rd_rate_up, READER),
        Type("READER_RATE_DOWN", R.string.a_rd_rate_down, READER),
        Type("READER_TOGGLE_SOUNDS", R.string.a_rd_toggle_sounds, READER),
        Type("SPEECH_MODE_TOGGLE", R.string.a_speech_mode, READER),
        Type("SPEECH_MUTE_TOGGLE", R.string.a_speech_mute, READER),
        Type("COPY_APPEND", R.string.a_copy_append, READER),
        Type("READER_OPEN_SETTINGS", R.string.a_rd_settings, READER),
        Type("CURTAIN_TOGGLE", R.string.a_c22_curtain, READER),
        Type("GESTURES_PAUSE", R.string.a_c22_pause, READER),
        Type("CLIP_NEXT", R.string.a_c22_clip_next, READER),
        Type("CLIP_PREV", R.string.a_c22_clip_prev, READER),
        Type("CLIP_PASTE", R.string.a_c22_clip_paste, READER),
        Type("CLIP_CLEAR", R.string.a_c22_clip_clear, READER),
        Type("READER_TOGGLE_OCR", R.string.a_rd_toggle_ocr, READER),
        Type("READER_OCR_SCREEN", R.string.a_rd_ocr_screen, READER),
        Type("READER_OCR_FOCUSED", R.string.a_rd_ocr_focused, READER),
        Type("READER_OCR_EXIT", R.string.a_rd_ocr_exit, READER),
        Type("READER_FMD_RULE", R.string.a_rd_fmd_rule, READER, Ask.FMD_RULE),
        Type("PRACTICE_TOGGLE", R.string.a_rd_practice, READER),
        Type("STALL_LOG_SHARE", R.string.a_stall_share, READER),
        Type("PERF_LOG_SEND", R.string.a_perf_send, READER),

        // ── Apps & Communication ─────────────────────────────────────────────────
        Type("OPEN_APP", R.string.fsrx_a_open_app, APPS, Ask.APP),
        Type("LAUNCH_ACTIVITY", R.string.a_launch_activity, APPS, Ask.ACTIVITY),
        Type("DIAL_NUMBER", R.string.fsrx_a_dial_number, APPS, Ask.NUMBER),
        Type("TOGGLE_FLASHLIGHT", R.string.fsrx_a_flashlight, APPS, Ask.TOGGLE),
        Type("SHOW_TOAST", R.string.fsrx_a_show_toast, APPS, Ask.TEXT),
        Type("YT_PLAY", R.string.fsrx_a_yt_play, APPS, Ask.YT),
        Type("FMD_LIVE_TOGGLE", R.string.fsrx_a_live_toggle, APPS),
        Type("FMD_CHAT_TOGGLE", R.string.fsrx_a_chat_toggle, APPS),
        Type("NOTIF_SHOW", R.string.fsrx_a_notif_show, APPS, Ask.NOTIF),
        Type("CUSTOM_INTENT", R.string.fsrx_a_custom_intent, APPS, Ask.INTENT),

        // ── Sound ────────────────────────────────────────────────────────────────
        Type("SPEAK_TEXT", R.string.fsrx_a_sound_tts, SOUND, Ask.TTS),
        Type("SOUND_VIBRATE", R.string.fsrx_a_sound_vibrate, SOUND, Ask.MS),
        Type("MEDIA_PLAY_PAUSE", R.string.a_media_play_pause, SOUND),
        Type("MEDIA_PLAY", R.string.fsrx_a_media_play, SOUND),
        Type("MEDIA_PAUSE", R.string.fsrx_a_media_pause, SOUND),
        Type("MEDIA_NEXT", R.string.fsrx_a_media_next, SOUND),
        Type("MEDIA_PREV", R.string.fsrx_a_media_prev, SOUND),
        Type("MEDIA_FWD10", R.string.a_media_fwd10, SOUND),
        Type("MEDIA_BACK10", R.string.a_media_back10, SOUND),
        Type("SOUND_VOLUME", R.string.fsrx_a_sound_volume, SOUND, Ask.VOLUME),
        Type("SOUND_RINGER", R.string.fsrx_a_sound_ringer, SOUND, Ask.RINGER),

        // ── UI Interaction ───────────────────────────────────────────────────────
        Type("UI_BACK", R.string.a_ui_back, UI),
        Type("UI_HOME", R.string.a_ui_home, UI),
        Type("UI_NOTIFS", R.string.a_ui_notifs, UI),
        Type("UI_QUICK", R.string.a_ui_quick, UI),
        Type("UI_RECENTS", R.string.a_ui_recents, UI),
        Type("UI_GLOBAL", R.string.fsrx_a_ui_global, UI, Ask.GLOBAL),
        Type("UI_INTERACTION", R.string.fsrx_a_ui_interaction, UI, Ask.INTERACT),
        Type("UI_SWIPE", R.string.fsrx_a_ui_swipe, UI, Ask.SWIPE),

        // ── Network ──────────────────────────────────────────────────────────────
        Type("NET_WIFI", R.string.fsrx_a_net_wifi, NET, Ask.TOGGLE, true),
        Type("SYS_BLUETOOTH", R.string.fsrx_a_sys_bluetooth, NET, Ask.TOGGLE, true),
        Type("SYS_MOBILE_DATA", R.string.fsrx_a_sys_mobile_data, NET, Ask.TOGGLE, true),
        Type("NET_AIRPLANE", R.string.fsrx_a_net_airplane, NET, Ask.TOGGLE, true),
        Type("NET_LOCATION", R.string.fsrx_a_net_location, NET, Ask.TOGGLE, true),
        Type("NET_NFC", R.string.fsrx_a_net_nfc, NET, Ask.TOGGLE, true),
        Type("SYS_HOTSPOT", R.string.fsrx_a_sys_hotspot, NET, Ask.TOGGLE, true),

        // ── System ───────────────────────────────────────────────────────────────
        Type("SYS_LOCK", R.string.fsrx_a_sys_lock, SYSTEM),
        Type("SYS_UNLOCK", R.string.fsrx_a_sys_unlock, SYSTEM),
        Type("SYS_SCREENSHOT", R.string.fsrx_a_sys_screenshot, SYSTEM),
        Type("SYS_SCREEN_OFF", R.string.fsrx_a_sys_screen_off, SYSTEM, shizuku = true),
        Type("SYS_DND", R.string.fsrx_a_sys_dnd, SYSTEM, Ask.TOGGLE, true),
        Type("SYS_BRIGHTNESS", R.string.fsrx_a_sys_brightness, SYSTEM, Ask.BRIGHT, true),
        Type("SYS_FORCE_STOP", R.string.fsrx_a_sys_force_stop, SYSTEM, Ask.APP, true),
        Type("SYS_SHELL", R.string.fsrx_a_sys_shell, SYSTEM, Ask.SHELL, true),
        Type("SYS_SETTING", R.string.fsrx_a_sys_setting, SYSTEM, Ask.SETTING, true),
        Type("SYS_A11Y_SERVICE", R.string.fsrx_a_sys_a11y_service, SYSTEM, Ask.A11Y, true),
        Type("CALL_ANSWER", R.string.fsrx_a_call_answer, SYSTEM, shizuku = true),
        Type("CALL_END", R.string.fsrx_a_call_end, SYSTEM, shizuku = true)
    )

    /** Actions hidden from the Lite build. */
    val LITE_HIDDEN = setOf(
        "READER_AI_DESCRIBE", "READER_AI_TRANSLATE",
        "READER_OCR_SCREEN", "READER_OCR_FOCUSED", "READER_OCR_EXIT", "READER_FMD_RULE",
        "PERF_LOG_SEND", "FMD_LIVE_TOGGLE", "FMD_CHAT_TOGGLE"
    )

    /** A condition kind with its label and the argument it asks for. */
    class CondType(val name: String, val label: Int, val ask: Ask = Ask.NONE)

    /**
     * Condition kinds a mapping can depend on. Only FOREGROUND_APP (Ask.APP) and TIME_RANGE
     * (Ask.TEXT) take an argument; the rest keep the NONE default. Unlike TYPES, these entries
     * carry no category and no Shizuku flag.
     */
    val CONDS = listOf(
        CondType("SCREEN_LOCKED", R.string.fsrx_c_screen_locked),
        CondType("SCREEN_UNLOCKED", R.string.fsrx_c_screen_unlocked),
        CondType("KEYGUARD_SECURE", R.string.fsrx_c_keyguard_secure),
        CondType("DEVICE_LOCKED", R.string.fsrx_c_device_locked),
        CondType("FOLD_OPEN_FLAT", R.string.fsrx_c_fold_open),
        CondType("FOLD_HALF_OPEN", R.string.fsrx_c_fold_half),
        CondType("FOLD_CLOSED", R.string.fsrx_c_fold_closed),
        CondType("ORIENTATION_PORTRAIT", R.string.fsrx_c_portrait),
        CondType("ORIENTATION_UPSIDE_DOWN", R.string.fsrx_c_upside_down),
        CondType("ORIENTATION_LANDSCAPE", R.string.fsrx_c_landscape),
        CondType("ORIENTATION_LANDSCAPE_LEFT", R.string.fsrx_c_land_left),
        CondType("ORIENTATION_LANDSCAPE_RIGHT", R.string.fsrx_c_land_right),
        CondType("ORIENTATION_FLAT_FACE_UP", R.string.fsrx_c_face_up),
        CondType("ORIENTATION_FLAT_FACE_DOWN", R.string.fsrx_c_face_down),
        CondType("FOREGROUND_APP", R.string.fsrx_c_foreground_app, Ask.APP),
        CondType("CHARGING", R.string.fsrx_c_charging),
        CondType("TIME_RANGE", R.string.fsrx_c_time_range, Ask.TEXT)
    )

    /**
     * Linear scan by exact, case-sensitive name. An unknown name yields null, and unlike type
     * there is no alias mapping here.
     */
    fun cond(name: String): CondType? = CONDS.firstOrNull { it.name == name }

    // Sub-dropdown string arrays for parameterised action arguments.
    val TOGGLE_MODES = arrayOf("TOGGLE", "ON", "OFF")
    /**
     * TOGGLE_LABELS[i] labels TOGGLE_MODES[i], so index 1 pairs "ON" with fsrx_mode_on. Both
     * arrays must change together and keep the same length of 3.
     */
    val TOGGLE_LABELS = intArrayOf(R.string.fsrx_mode_toggle, R.string.fsrx_mode_on, R.string.fsrx_mode_off)

    /**
     * Eight stored values, each labelled by the entry at the same position in GLOBAL_LABELS. For
     * example, index 5 pairs POWER_DIALOG with fsrx_glob_power, and index 7 pairs SCREENSHOT with
     * fsrx_glob_screenshot.
     */
    val GLOBAL_MODES = arrayOf("BACK", "HOME", "RECENTS", "NOTIFICATIONS", "QUICK_SETTINGS", "POWER_DIALOG", "LOCK_SCREEN", "SCREENSHOT")
    /**
     * Order must follow GLOBAL_MODES exactly. A mismatch in length or order would show one label
     * while storing a different value.
     */
    val GLOBAL_LABELS = intArrayOf(
        R.string.fsrx_glob_back, R.string.fsrx_glob_home, R.string.fsrx_glob_recents,
        R.string.fsrx_glob_notifications, R.string.fsrx_glob_quick, R.string.fsrx_glob_power,
        R.string.fsrx_glob_lock, R.string.fsrx_glob_screenshot
    )

    /**
     * Six stream names labelled by STREAM_LABELS at the same indexes. The last one, ACCESSIBILITY
     * at index 5, takes its label from ch_accessibility rather than an fsrx_stream resource, but
     * the pairing rule is unchanged.
     */
    val STREAMS = arrayOf("MEDIA", "RING", "ALARM", "NOTIFICATION", "CALL", "ACCESSIBILITY")
    val STREAM_LABELS = intArrayOf(
        R.string.fsrx_stream_media, R.string.fsrx_stream_ring, R.string.fsrx_stream_alarm,
        R.string.fsrx_stream_notification, R.string.fsrx_stream_call, R.string.ch_accessibility
    )

    /**
     * Four volume directions labelled by VOL_DIR_LABELS in the same order, so SET at index 3 pairs
     * with vol_set.
     */
    val VOL_DIRS = arrayOf("UP", "DOWN", "MUTE", "SET")
    val VOL_DIR_LABELS = intArrayOf(R.string.vol_up, R.string.vol_down, R.string.vol_mute, R.string.vol_set)

    /**
     * Ringer modes with RINGER_LABELS at matching indexes: 0 is NORMAL, 1 is VIBRATE and 2 is
     * SILENT.
     */
    val RINGER = arrayOf("NORMAL", "VIBRATE", "SILENT")
    val RINGER_LABELS = intArrayOf(R.string.fsrx_ringer_normal, R.string.fsrx_ringer_vibrate, R.string.fsrx_ringer_silent)

    /**
     * Four directions paired by index with DIR_LABELS; for example, DIR_LABELS[2] (fsrx_dir_left)
     * labels LEFT.
     */
    val DIRS = arrayOf("UP", "DOWN", "LEFT", "RIGHT")
    val DIR_LABELS = intArrayOf(R.string.fsrx_dir_up, R.string.fsrx_dir_down, R.string.fsrx_dir_left, R.string.fsrx_dir_right)

    /**
     * Brightness choices with BRIGHT_LABELS in the same order. LEVEL comes first at index 0,
     * followed by the two automatic-brightness settings.
     */
    val BRIGHT = arrayOf("LEVEL", "AUTO_ON", "AUTO_OFF")
    val BRIGHT_LABELS = intArrayOf(R.string.bright_level, R.string.bright_auto_on, R.string.bright_auto_off)

    /**
     * Returns the string resource of the first type whose name matches exactly, or 0 when none
     * does. Android never assigns 0 as a resource id, so callers must check for 0 before resolving
     * text.
     */
    fun label(name: String): Int = TYPES.firstOrNull { it.name == name }?.label ?: 0

    /** Looks up a type by name; the older name "SOUND_TTS" maps to SPEAK_TEXT. */
    fun type(name: String): Type? =
        TYPES.firstOrNull { it.name == name } ?: if (name == "SOUND_TTS") TYPES.first { it.name == "SPEAK_TEXT" } else null

    /** Whether [t] is offered; currently every type is. */
    fun offered(t: Type): Boolean = true
}
