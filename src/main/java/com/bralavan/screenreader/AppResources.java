package com.bralavan.screenreader;

/**
 * Resource id constants for the app's drawables, mipmaps, raw files, strings
 * and styles.
 */
public final class AppResources {
    /**
     * Private so the holder is never instantiated; only its static fields are meant to be read.
     */
    private AppResources() {}

    /**
     * Each nested class is named after one Android resource type, in lower case, so a field reads
     * as drawable.ic_notification or string.rd_on at the call site. The class names must stay as
     * they are for those references to keep compiling.
     */
    public static final class drawable {
        /**
         * These fields are not final, so they are not compile-time constants. Java therefore
         * refuses them as switch case labels and as annotation values, and every read fetches the
         * current static value at run time. Code that branches on these ids has to use if/else
         * comparisons.
         */
        public static int ic_launcher_background = 2131230815;
        public static int ic_launcher_foreground = 2131230816;
        public static int ic_notification = 2131230817;
        /**
         * Private so the group cannot be instantiated.
         */
        private drawable() {}
    }

    /**
     * Launcher icons sit in their own group with their own id range, separate from the drawables
     * above. An id from one group is not interchangeable with an id from another when asking
     * Resources for a typed value.
     */
    public static final class mipmap {
        /**
         * The adaptive foreground and background parts live under drawable, while the two launcher
         * entries live here. Renaming an entry in either group without renaming the resource it
         * maps to breaks every lookup that uses it.
         */
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    /**
     * Raw ids name files that are read as uncompressed byte streams, for example through
     * Resources.openRawResource. Calling getString on one of these ids does not return the file's
     * text.
     */
    public static final class raw {
        /**
         * The id is only a handle. If the underlying file is removed while this field keeps its
         * number, openRawResource throws Resources.NotFoundException at the moment of the call,
         * not at build time.
         */
        public static int fsr_keep = 2131623937;
        public static int yt_vocab = 2131623938;
        private raw() {}
    }

    /**
     * Every value in this group must equal the id the packaged resource table holds for the string
     * of the same name. A number that points at no entry makes getString throw
     * Resources.NotFoundException. A number that points at a different entry silently shows the
     * wrong text.
     */
    public static final class string {
        /**
         * Fields are kept in ascending name order, and their ids also ascend in the same order.
         * New entries should keep both orders, so a misplaced or duplicated id is easy to spot by
         * eye.
         */
        public static int a11y_item = 2131689472;
        public static int a11y_none = 2131689473;
        public static int a11y_on_now = 2131689474;
        public static int a11y_own_protected = 2131689475;
        public static int a11y_pick = 2131689476;
        public static int a24_composing = 2131689477;
        public static int a24_composing_sub = 2131689478;
        public static int a24_fast_state = 2131689479;
        public static int a24_fast_state_sub = 2131689480;
        public static int a24_title = 2131689481;
        /**
         * Ids are not contiguous. a24_title is 2131689481 and a_c22_clip_clear is 2131689484, a
         * gap of 3. a_c22_pause is 2131689489 and a_copy_append is 2131689495, a gap of 6. Never
         * compute one string's id by adding an offset to another's; always name the field.
         */
        public static int a_c22_clip_clear = 2131689484;
        public static int a_c22_clip_next = 2131689485;
        public static int a_c22_clip_paste = 2131689486;
        public static int a_c22_clip_prev = 2131689487;
        public static int a_c22_curtain = 2131689488;
        public static int a_c22_pause = 2131689489;
        /**
         * a_copy_append and copy_appended are different entries with different ids. A
         * near-identical name is no hint that two fields share a resource, so pick the field by
         * its exact name.
         */
        public static int a_copy_append = 2131689495;
        public static int a_ed_all = 2131689498;
        public static int a_ed_char_next = 2131689499;
        public static int a_ed_char_prev = 2131689500;
        public static int a_ed_copy = 2131689501;
        public static int a_ed_cut = 2131689502;
        public static int a_ed_end = 2131689503;
        public static int a_ed_line_next = 2131689504;
        public static int a_ed_line_prev = 2131689505;
        public static int a_ed_paste = 2131689506;
        public static int a_ed_select = 2131689507;
        public static int a_ed_start = 2131689508;
        public static int a_ed_word_next = 2131689509;
        public static int a_ed_word_prev = 2131689510;
        public static int a_item_act_next = 2131689517;
        public static int a_item_act_prev = 2131689518;
        public static int a_item_adj_down = 2131689519;
        public static int a_item_adj_up = 2131689520;
        public static int a_item_content = 2131689521;
        public static int a_item_spell = 2131689522;
        public static int a_launch_activity = 2131689523;
        /**
         * There is no 2131689528 between a_media_back10 and a_media_fwd10, and no run of ids
         * between a_media_fwd10 and a_media_play_pause. Lookups must go through these exact
         * fields, not through neighbouring numbers.
         */
        public static int a_media_back10 = 2131689527;
        public static int a_media_fwd10 = 2131689529;
        public static int a_media_play_pause = 2131689533;
        public static int a_nt_history = 2131689545;
        public static int a_nt_last = 2131689546;
        public static int a_pass_through = 2131689548;
        public static int a_perf_send = 2131689549;
        public static int a_rd_activate = 2131689550;
        public static int a_rd_ai_describe = 2131689551;
        public static int a_rd_ai_translate = 2131689552;
        public static int a_rd_battery = 2131689553;
        public static int a_rd_copy_focused = 2131689554;
        public static int a_rd_copy_last = 2131689555;
        public static int a_rd_describe = 2131689556;
        public static int a_rd_first = 2131689557;
        public static int a_rd_fmd_rule = 2131689558;
        public static int a_rd_global_menu = 2131689559;
        public static int a_rd_gran_next = 2131689560;
        public static int a_rd_gran_prev = 2131689561;
        public static int a_rd_label = 2131689562;
        public static int a_rd_last = 2131689563;
        public static int a_rd_local_menu = 2131689564;
        public static int a_rd_location = 2131689565;
        public static int a_rd_long_press = 2131689566;
        public static int a_rd_nav = 2131689567;
        public static int a_rd_next = 2131689568;
        public static int a_rd_ocr_exit = 2131689569;
        public static int a_rd_ocr_focused = 2131689570;
        public static int a_rd_ocr_screen = 2131689571;
        public static int a_rd_pitch_down = 2131689572;
        public static int a_rd_pitch_up = 2131689573;
        public static int a_rd_practice = 2131689574;
        public static int a_rd_prev = 2131689575;
        public static int a_rd_rate_down = 2131689576;
        public static int a_rd_rate_up = 2131689577;
        public static int a_rd_read_cursor = 2131689578;
        public static int a_rd_read_next = 2131689579;
        public static int a_rd_read_top = 2131689580;
        public static int a_rd_repeat = 2131689581;
        public static int a_rd_screen_summary = 2131689582;
        public static int a_rd_scroll_back = 2131689583;
        public static int a_rd_scroll_fwd = 2131689584;
        public static int a_rd_search = 2131689585;
        public static int a_rd_search_next = 2131689586;
        public static int a_rd_search_prev = 2131689587;
        public static int a_rd_settings = 2131689588;
        public static int a_rd_spell = 2131689589;
        public static int a_rd_status = 2131689590;
        public static int a_rd_stop = 2131689591;
        public static int a_rd_time = 2131689592;
        public static int a_rd_toggle_ocr = 2131689593;
        public static int a_rd_toggle_sounds = 2131689594;
        public static int a_rd_vol_down = 2131689595;
        public static int a_rd_vol_up = 2131689596;
        public static int a_rd_window_next = 2131689597;
        public static int a_rd_window_prev = 2131689598;
        public static int a_speech_mode = 2131689609;
        public static int a_speech_mute = 2131689610;
        public static int a_stall_share = 2131689614;
        public static int a_ui_back = 2131689633;
        public static int a_ui_home = 2131689635;
        public static int a_ui_notifs = 2131689637;
        public static int a_ui_quick = 2131689638;
        public static int a_ui_recents = 2131689639;
        /**
         * The digit suffixes in names such as about_engine8, notes_body8 and ocr_limits8 are part
         * of the resource name. They must be kept exactly when the field is referenced or renamed.
         */
        public static int about_engine8 = 2131689676;
        public static int about_free = 2131689677;
        public static int about_perf = 2131689682;
        public static int acat_reader = 2131689691;
        public static int act_failed = 2131689711;
        public static int act_item = 2131689715;
        public static int act_needs_reader = 2131689717;
        public static int act_not_found = 2131689724;
        public static int act_notif_perm = 2131689725;
        public static int act_state_off = 2131689729;
        public static int act_state_on = 2131689730;
        public static int ai_desc_fail = 2131689789;
        public static int ai_desc_nokey = 2131689790;
        public static int ai_desc_off = 2131689791;
        public static int ai_desc_password = 2131689792;
        public static int ai_desc_secure = 2131689793;
        public static int ai_desc_working = 2131689794;
        public static int ai_sum_empty = 2131689821;
        public static int ai_sum_local = 2131689822;
        public static int ai_sum_off = 2131689823;
        public static int ai_sum_working = 2131689824;
        public static int ai_tr_empty = 2131689826;
        public static int ai_tr_fail = 2131689827;
        public static int ai_tr_nokey = 2131689828;
        public static int ai_tr_off = 2131689829;
        public static int ai_tr_working = 2131689830;
        public static int bk_auto_note = 2131689870;
        public static int bk_bad_file = 2131689871;
        public static int bk_export = 2131689872;
        public static int bk_export_sub = 2131689873;
        public static int bk_import = 2131689874;
        public static int bk_import_sub = 2131689875;
        public static int bk_imported = 2131689876;
        public static int bright_auto_off = 2131689877;
        public static int bright_auto_on = 2131689878;
        public static int bright_level = 2131689879;
        public static int c22_caller = 2131689982;
        public static int c22_clip = 2131689983;
        public static int c22_clip_cleared = 2131689984;
        public static int c22_clip_empty = 2131689985;
        public static int c22_clip_item = 2131689986;
        public static int c22_clip_note = 2131689987;
        public static int c22_clip_off = 2131689988;
        public static int c22_clip_on = 2131689989;
        public static int c22_curtain = 2131689990;
        public static int c22_curtain_boot = 2131689991;
        public static int c22_curtain_note = 2131689992;
        public static int c22_curtain_off = 2131689993;
        public static int c22_curtain_on = 2131689994;
        public static int c22_nf = 2131689995;
        public static int c22_nf_hint = 2131689996;
        public static int c22_nf_mute = 2131689997;
        public static int c22_nf_none = 2131689998;
        public static int c22_nf_note = 2131689999;
        public static int c22_nf_only = 2131690000;
        public static int c22_pause = 2131690001;
        public static int c22_pause_note = 2131690002;
        public static int c22_paused = 2131690003;
        public static int c22_resumed = 2131690004;
        public static int c22_short_links = 2131690005;
        public static int c22_split_words = 2131690006;
        public static int c22_sub = 2131690007;
        public static int c22_title = 2131690008;
        public static int c22_vk = 2131690009;
        public static int c22_vk_both = 2131690010;
        public static int c22_vk_down1 = 2131690011;
        public static int c22_vk_down2 = 2131690012;
        public static int c22_vk_down3 = 2131690013;
        public static int c22_vk_downlong = 2131690014;
        public static int c22_vk_note = 2131690015;
        public static int c22_vk_on = 2131690016;
        public static int c22_vk_up1 = 2131690017;
        public static int c22_vk_up2 = 2131690018;
        public static int c22_vk_up3 = 2131690019;
        public static int c22_vk_uplong = 2131690020;
        public static int c22_vk_volume = 2131690021;
        public static int c23_extra = 2131690022;
        public static int c23_extra_clear = 2131690023;
        public static int c23_extra_none = 2131690024;
        public static int c23_guide = 2131690025;
        public static int c23_guide_body = 2131690026;
        public static int c23_intro = 2131690027;
        public static int c23_on = 2131690028;
        public static int c23_protect = 2131690029;
        public static int c23_protect_adb = 2131690030;
        public static int c23_protect_btn = 2131690031;
        public static int c23_protect_fail = 2131690032;
        public static int c23_protect_ok = 2131690033;
        public static int c23_protect_partial = 2131690034;
        public static int c23_protect_sub = 2131690035;
        public static int c23_restore_done = 2131690036;
        public static int c23_restore_now = 2131690037;
        public static int c23_step_fail = 2131690038;
        public static int c23_step_ok = 2131690039;
        public static int c23_sub = 2131690040;
        public static int c23_title = 2131690041;
        public static int calib_done = 2131690066;
        public static int calib_fail = 2131690067;
        public static int calib_long = 2131690068;
        public static int calib_normal = 2131690069;
        public static int ch_accessibility = 2131690085;
        public static int ch_accessibility_hint = 2131690086;
        public static int ch_alarm = 2131690087;
        public static int ch_alarm_hint = 2131690088;
        public static int ch_changed = 2131690089;
        public static int ch_media = 2131690090;
        public static int ch_media_a11y = 2131690091;
        public static int ch_media_a11y_hint = 2131690092;
        public static int ch_media_fast = 2131690093;
        public static int ch_media_fast_hint = 2131690094;
        public static int ch_media_hint = 2131690095;
        public static int ch_notification = 2131690096;
        public static int ch_notification_hint = 2131690097;
        public static int ch_ring = 2131690098;
        public static int ch_ring_hint = 2131690099;
        public static int ch_same = 2131690100;
        public static int ch_sound_title = 2131690101;
        public static int ch_title = 2131690102;
        public static int ch_voice_call = 2131690103;
        public static int ch_voice_call_hint = 2131690104;
        /**
         * Names that differ only by prefix, such as chat_old_max and live_old_max, are separate
         * strings with their own ids. Changing the text of one leaves the other unchanged.
         */
        public static int chat_old_max = 2131690105;
        public static int cond_invert = 2131690114;
        public static int copy_appended = 2131690140;
        /**
         * The delay_* entries form two sets: long unit names (delay_hours to delay_seconds) and
         * short unit tags (delay_u_h to delay_u_s). Both sets must be updated together when a unit
         * is added, or the two displays will disagree.
         */
        public static int delay_before_t = 2131690156;
        public static int delay_hours = 2131690159;
        public static int delay_millis = 2131690160;
        public static int delay_minutes = 2131690161;
        public static int delay_seconds = 2131690163;
        public static int delay_u_h = 2131690165;
        public static int delay_u_m = 2131690166;
        public static int delay_u_ms = 2131690167;
        public static int delay_u_s = 2131690168;
        public static int dev_log_send = 2131690177;
        public static int dev_log_sub = 2131690181;
        public static int dg_all_ok = 2131690184;
        public static int dg_load_failed = 2131690185;
        public static int dg_load_failed_tone = 2131690186;
        public static int dg_no_pool = 2131690187;
        public static int dg_not_loaded = 2131690188;
        public static int dg_ok = 2131690189;
        public static int dg_play_failed = 2131690190;
        public static int dg_report = 2131690191;
        public static int dg_section = 2131690192;
        public static int dg_silent = 2131690193;
        public static int dg_sub = 2131690194;
        public static int dg_title = 2131690195;
        public static int dg_vol0 = 2131690196;
        public static int early_speak = 2131690206;
        public static int early_speak_hint = 2131690207;
        public static int echo_both = 2131690208;
        public static int echo_chars = 2131690209;
        public static int echo_off = 2131690210;
        public static int echo_words = 2131690211;
        public static int ed_char_hidden = 2131690212;
        public static int ed_text_end = 2131690213;
        public static int ed_text_start = 2131690214;
        public static int el_sounds = 2131690220;
        public static int eng_active = 2131690222;
        public static int eng_failed = 2131690223;
        public static int eng_need14 = 2131690224;
        public static int eng_no = 2131690225;
        public static int eng_off = 2131690226;
        public static int eng_src_own = 2131690227;
        public static int eng_src_system = 2131690228;
        public static int eng_status_line = 2131690229;
        public static int eng_status_title = 2131690230;
        public static int eng_yes = 2131690231;
        public static int fast_mode = 2131690251;
        public static int fast_mode_hint = 2131690252;
        public static int fb_backup = 2131690253;
        public static int fb_backup_sub = 2131690254;
        public static int fb_note = 2131690255;
        public static int fb_pick = 2131690256;
        public static int fb_restore = 2131690257;
        public static int fb_restore_failed = 2131690258;
        public static int fb_restore_sub = 2131690259;
        public static int fb_restored = 2131690260;
        public static int fb_save_failed = 2131690261;
        public static int fb_saved = 2131690262;
        public static int fb_title = 2131690263;
        /**
         * The ids jump from fmd_edition_max 2131690445 to fmd_link_hint 2131690503, a gap of 58.
         * Only the fmd_* entries listed here are reachable through this class.
         */
        public static int fmd_edition_lite = 2131690444;
        public static int fmd_edition_max = 2131690445;
        public static int fmd_link_hint = 2131690503;
        public static int fmd_no_link = 2131690504;
        public static int fmd_open = 2131690528;
        public static int fmd_pick_rule = 2131690529;
        public static int fmd_rules_loading = 2131690553;
        public static int fmd_rules_none = 2131690554;
        public static int fmd_status_installed = 2131690638;
        public static int fmd_status_none = 2131690639;
        public static int fs_done_off = 2131690671;
        public static int fs_done_on = 2131690672;
        public static int fs_fixed = 2131690673;
        public static int fs_locked = 2131690674;
        public static int fs_msg = 2131690675;
        public static int fs_off = 2131690676;
        public static int fs_on = 2131690677;
        public static int fs_title = 2131690678;
        public static int fs_turn_off = 2131690679;
        public static int fs_turn_on = 2131690680;
        /**
         * The fsrx_ block ids are consecutive from fsrx_a_call_answer 2131690681 to fsrx_yt_web
         * 2131690850, one per field in name order. That run is a property of the current
         * numbering, not a rule other code may rely on.
         */
        public static int fsrx_a_call_answer = 2131690681;
        public static int fsrx_a_call_end = 2131690682;
        public static int fsrx_a_chat_toggle = 2131690683;
        public static int fsrx_a_custom_intent = 2131690684;
        public static int fsrx_a_dial_number = 2131690685;
        public static int fsrx_a_flashlight = 2131690686;
        public static int fsrx_a_live_toggle = 2131690687;
        public static int fsrx_a_media_next = 2131690688;
        public static int fsrx_a_media_pause = 2131690689;
        public static int fsrx_a_media_play = 2131690690;
        public static int fsrx_a_media_prev = 2131690691;
        public static int fsrx_a_net_airplane = 2131690692;
        public static int fsrx_a_net_location = 2131690693;
        public static int fsrx_a_net_nfc = 2131690694;
        public static int fsrx_a_net_wifi = 2131690695;
        public static int fsrx_a_notif_show = 2131690696;
        public static int fsrx_a_open_app = 2131690697;
        public static int fsrx_a_show_toast = 2131690698;
        public static int fsrx_a_sound_ringer = 2131690699;
        public static int fsrx_a_sound_tts = 2131690700;
        public static int fsrx_a_sound_vibrate = 2131690701;
        public static int fsrx_a_sound_volume = 2131690702;
        public static int fsrx_a_sys_a11y_service = 2131690703;
        public static int fsrx_a_sys_bluetooth = 2131690704;
        public static int fsrx_a_sys_brightness = 2131690705;
        public static int fsrx_a_sys_dnd = 2131690706;
        public static int fsrx_a_sys_force_stop = 2131690707;
        public static int fsrx_a_sys_hotspot = 2131690708;
        public static int fsrx_a_sys_lock = 2131690709;
        public static int fsrx_a_sys_mobile_data = 2131690710;
        public static int fsrx_a_sys_screen_off = 2131690711;
        public static int fsrx_a_sys_screenshot = 2131690712;
        public static int fsrx_a_sys_setting = 2131690713;
        public static int fsrx_a_sys_shell = 2131690714;
        public static int fsrx_a_sys_unlock = 2131690715;
        public static int fsrx_a_ui_global = 2131690716;
        public static int fsrx_a_ui_interaction = 2131690717;
        public static int fsrx_a_ui_swipe = 2131690718;
        public static int fsrx_a_yt_play = 2131690719;
        public static int fsrx_acat_apps = 2131690720;
        public static int fsrx_acat_net = 2131690721;
        public static int fsrx_acat_sound = 2131690722;
        public static int fsrx_acat_system = 2131690723;
        public static int fsrx_acat_ui = 2131690724;
        public static int fsrx_accessibility_service_description = 2131690725;
        public static int fsrx_accessibility_service_summary = 2131690726;
        public static int fsrx_act_app_missing = 2131690727;
        public static int fsrx_act_none = 2131690728;
        public static int fsrx_act_not_exported = 2131690729;
        public static int fsrx_act_pick = 2131690730;
        public static int fsrx_act_private = 2131690731;
        public static int fsrx_app_name = 2131690732;
        public static int fsrx_c_charging = 2131690733;
        public static int fsrx_c_device_locked = 2131690734;
        public static int fsrx_c_face_down = 2131690735;
        public static int fsrx_c_face_up = 2131690736;
        public static int fsrx_c_fold_closed = 2131690737;
        public static int fsrx_c_fold_half = 2131690738;
        public static int fsrx_c_fold_open = 2131690739;
        public static int fsrx_c_foreground_app = 2131690740;
        public static int fsrx_c_keyguard_secure = 2131690741;
        public static int fsrx_c_land_left = 2131690742;
        public static int fsrx_c_land_right = 2131690743;
        public static int fsrx_c_landscape = 2131690744;
        public static int fsrx_c_portrait = 2131690745;
        public static int fsrx_c_screen_locked = 2131690746;
        public static int fsrx_c_screen_unlocked = 2131690747;
        public static int fsrx_c_time_range = 2131690748;
        public static int fsrx_c_unsupported = 2131690749;
        public static int fsrx_c_upside_down = 2131690750;
        public static int fsrx_cancel = 2131690751;
        public static int fsrx_cond_not = 2131690752;
        public static int fsrx_cond_test_blocked = 2131690753;
        public static int fsrx_cond_test_ran = 2131690754;
        public static int fsrx_delay_hint = 2131690755;
        public static int fsrx_delay_none = 2131690756;
        public static int fsrx_delay_title = 2131690757;
        public static int fsrx_delay_value = 2131690758;
        public static int fsrx_delete = 2131690759;
        public static int fsrx_dir_down = 2131690760;
        public static int fsrx_dir_left = 2131690761;
        public static int fsrx_dir_right = 2131690762;
        public static int fsrx_dir_up = 2131690763;
        public static int fsrx_glob_back = 2131690764;
        public static int fsrx_glob_home = 2131690765;
        public static int fsrx_glob_lock = 2131690766;
        public static int fsrx_glob_notifications = 2131690767;
        public static int fsrx_glob_power = 2131690768;
        public static int fsrx_glob_quick = 2131690769;
        public static int fsrx_glob_recents = 2131690770;
        public static int fsrx_glob_screenshot = 2131690771;
        public static int fsrx_glob_title = 2131690772;
        /**
         * Each fsrx_lang_ar_* entry holds its own label. Adding a region means adding both the
         * resource and a field here with the id the resource table assigns to it.
         */
        public static int fsrx_lang_ar = 2131690773;
        public static int fsrx_lang_ar_ae = 2131690774;
        public static int fsrx_lang_ar_bh = 2131690775;
        public static int fsrx_lang_ar_dz = 2131690776;
        public static int fsrx_lang_ar_eg = 2131690777;
        public static int fsrx_lang_ar_iq = 2131690778;
        public static int fsrx_lang_ar_jo = 2131690779;
        public static int fsrx_lang_ar_kw = 2131690780;
        public static int fsrx_lang_ar_lb = 2131690781;
        public static int fsrx_lang_ar_ly = 2131690782;
        public static int fsrx_lang_ar_ma = 2131690783;
        public static int fsrx_lang_ar_om = 2131690784;
        public static int fsrx_lang_ar_ps = 2131690785;
        public static int fsrx_lang_ar_qa = 2131690786;
        public static int fsrx_lang_ar_sa = 2131690787;
        public static int fsrx_lang_ar_sd = 2131690788;
        public static int fsrx_lang_ar_sy = 2131690789;
        public static int fsrx_lang_ar_tn = 2131690790;
        public static int fsrx_lang_ar_ye = 2131690791;
        /**
         * fsrx_lang_current, fsrx_lang_system and fsrx_lang_en sort after the Arabic regional
         * entries because the list is alphabetical, not grouped by meaning.
         */
        public static int fsrx_lang_current = 2131690792;
        public static int fsrx_lang_en = 2131690793;
        public static int fsrx_lang_system = 2131690794;
        public static int fsrx_lang_title = 2131690795;
        public static int fsrx_logic_all = 2131690796;
        public static int fsrx_logic_any = 2131690797;
        public static int fsrx_lt_key_none = 2131690798;
        public static int fsrx_lt_model = 2131690799;
        public static int fsrx_lt_saved = 2131690800;
        public static int fsrx_lt_title = 2131690801;
        public static int fsrx_message_text = 2131690802;
        public static int fsrx_mix_off = 2131690803;
        public static int fsrx_mix_on = 2131690804;
        public static int fsrx_mix_reader_settings = 2131690805;
        public static int fsrx_mode_off = 2131690806;
        public static int fsrx_mode_on = 2131690807;
        public static int fsrx_mode_title = 2131690808;
        public static int fsrx_mode_toggle = 2131690809;
        public static int fsrx_notif_text = 2131690810;
        public static int fsrx_notif_title = 2131690811;
        public static int fsrx_ok = 2131690812;
        public static int fsrx_phone_number = 2131690813;
        public static int fsrx_pick_app = 2131690814;
        public static int fsrx_ps_fold = 2131690815;
        public static int fsrx_ringer_normal = 2131690816;
        public static int fsrx_ringer_silent = 2131690817;
        public static int fsrx_ringer_vibrate = 2131690818;
        public static int fsrx_setting_hint = 2131690819;
        public static int fsrx_setting_key = 2131690820;
        public static int fsrx_setting_value = 2131690821;
        public static int fsrx_shell_command = 2131690822;
        public static int fsrx_shell_warning = 2131690823;
        public static int fsrx_shizuku_body = 2131690824;
        public static int fsrx_shizuku_open_app = 2131690825;
        public static int fsrx_shizuku_reboot_note = 2131690826;
        public static int fsrx_shizuku_request = 2131690827;
        public static int fsrx_shizuku_title = 2131690828;
        public static int fsrx_shz_no_response = 2131690829;
        public static int fsrx_shz_not_installed = 2131690830;
        public static int fsrx_shz_not_running = 2131690831;
        public static int fsrx_shz_too_old = 2131690832;
        public static int fsrx_stream_alarm = 2131690833;
        public static int fsrx_stream_call = 2131690834;
        public static int fsrx_stream_media = 2131690835;
        public static int fsrx_stream_notification = 2131690836;
        public static int fsrx_stream_ring = 2131690837;
        public static int fsrx_swipe_dir = 2131690838;
        public static int fsrx_test_action_fail_title = 2131690839;
        public static int fsrx_tts_err_empty = 2131690840;
        public static int fsrx_tts_text = 2131690841;
        public static int fsrx_ui_click = 2131690842;
        public static int fsrx_ui_long_click = 2131690843;
        public static int fsrx_ui_target_title = 2131690844;
        public static int fsrx_ui_text_hint = 2131690845;
        public static int fsrx_ui_text_label = 2131690846;
        public static int fsrx_vol_level = 2131690847;
        public static int fsrx_yt_not_found = 2131690848;
        public static int fsrx_yt_playing = 2131690849;
        public static int fsrx_yt_web = 2131690850;
        /**
         * The g_sr_* names encode a finger count followed by a movement. One-finger entries have
         * two-direction and _hold variants, while the two-, three- and four-finger sets only have
         * single directions and taps. Code that builds one of these names from parts can produce a
         * name that has no field here.
         */
        public static int g_sr_1_down = 2131690889;
        public static int g_sr_1_down_hold = 2131690890;
        public static int g_sr_1_down_left = 2131690891;
        public static int g_sr_1_down_left_hold = 2131690892;
        public static int g_sr_1_down_right = 2131690893;
        public static int g_sr_1_down_right_hold = 2131690894;
        public static int g_sr_1_down_up = 2131690895;
        public static int g_sr_1_down_up_hold = 2131690896;
        public static int g_sr_1_left = 2131690897;
        public static int g_sr_1_left_down = 2131690898;
        public static int g_sr_1_left_down_hold = 2131690899;
        public static int g_sr_1_left_hold = 2131690900;
        public static int g_sr_1_left_right = 2131690901;
        public static int g_sr_1_left_right_hold = 2131690902;
        public static int g_sr_1_left_up = 2131690903;
        public static int g_sr_1_left_up_hold = 2131690904;
        public static int g_sr_1_right = 2131690905;
        public static int g_sr_1_right_down = 2131690906;
        public static int g_sr_1_right_down_hold = 2131690907;
        public static int g_sr_1_right_hold = 2131690908;
        public static int g_sr_1_right_left = 2131690909;
        public static int g_sr_1_right_left_hold = 2131690910;
        public static int g_sr_1_right_up = 2131690911;
        public static int g_sr_1_right_up_hold = 2131690912;
        public static int g_sr_1_tap2 = 2131690913;
        public static int g_sr_1_tap2_hold = 2131690914;
        public static int g_sr_1_tap3 = 2131690915;
        public static int g_sr_1_tap3_hold = 2131690916;
        /**
         * g_sr_1_tap4 has no _hold variant, unlike g_sr_1_tap2 and g_sr_1_tap3, so a one-finger
         * four-tap hold has no label in this class.
         */
        public static int g_sr_1_tap4 = 2131690917;
        public static int g_sr_1_up = 2131690918;
        public static int g_sr_1_up_down = 2131690919;
        public static int g_sr_1_up_down_hold = 2131690920;
        public static int g_sr_1_up_hold = 2131690921;
        public static int g_sr_1_up_left = 2131690922;
        public static int g_sr_1_up_left_hold = 2131690923;
        public static int g_sr_1_up_right = 2131690924;
        public static int g_sr_1_up_right_hold = 2131690925;
        /**
         * g_sr_2_tap, g_sr_3_tap and g_sr_4_tap have a single-tap entry, but there is no
         * g_sr_1_tap. A lookup that assumes every finger count has a plain tap fails for one
         * finger.
         */
        public static int g_sr_2_down = 2131690926;
        public static int g_sr_2_left = 2131690927;
        public static int g_sr_2_right = 2131690928;
        public static int g_sr_2_tap = 2131690929;
        public static int g_sr_2_tap2 = 2131690930;
        public static int g_sr_2_tap2_hold = 2131690931;
        public static int g_sr_2_tap3 = 2131690932;
        public static int g_sr_2_tap3_hold = 2131690933;
        public static int g_sr_2_tap4 = 2131690934;
        public static int g_sr_2_tap4_hold = 2131690935;
        public static int g_sr_2_tap_hold = 2131690936;
        public static int g_sr_2_up = 2131690937;
        public static int g_sr_3_down = 2131690938;
        public static int g_sr_3_left = 2131690939;
        public static int g_sr_3_right = 2131690940;
        public static int g_sr_3_tap = 2131690941;
        public static int g_sr_3_tap2 = 2131690942;
        public static int g_sr_3_tap2_hold = 2131690943;
        public static int g_sr_3_tap3 = 2131690944;
        public static int g_sr_3_tap3_hold = 2131690945;
        public static int g_sr_3_tap4 = 2131690946;
        public static int g_sr_3_tap4_hold = 2131690947;
        public static int g_sr_3_tap_hold = 2131690948;
        public static int g_sr_3_up = 2131690949;
        public static int g_sr_4_down = 2131690950;
        public static int g_sr_4_left = 2131690951;
        public static int g_sr_4_right = 2131690952;
        public static int g_sr_4_tap = 2131690953;
        public static int g_sr_4_tap2 = 2131690954;
        public static int g_sr_4_tap2_hold = 2131690955;
        public static int g_sr_4_tap3 = 2131690956;
        public static int g_sr_4_tap3_hold = 2131690957;
        public static int g_sr_4_tap4 = 2131690958;
        public static int g_sr_4_tap4_hold = 2131690959;
        public static int g_sr_4_tap_hold = 2131690960;
        public static int g_sr_4_up = 2131690961;
        public static int gesture_burst_legacy = 2131690986;
        public static int gesture_burst_legacy_hint = 2131690987;
        public static int gx_action_n = 2131691007;
        public static int gx_action_options = 2131691008;
        public static int gx_add = 2131691009;
        public static int gx_add_constraint = 2131691010;
        public static int gx_added = 2131691011;
        public static int gx_close = 2131691012;
        public static int gx_constraint_added = 2131691013;
        public static int gx_constraints_n = 2131691014;
        public static int gx_delete = 2131691015;
        public static int gx_deleted = 2131691016;
        public static int gx_down = 2131691017;
        public static int gx_edit = 2131691018;
        public static int gx_moved = 2131691019;
        public static int gx_reset = 2131691020;
        public static int gx_reset_confirm = 2131691021;
        public static int gx_reset_done = 2131691022;
        public static int gx_test = 2131691023;
        public static int gx_test_cond = 2131691024;
        public static int gx_up = 2131691025;
        public static int hold_hint = 2131691026;
        public static int hold_pct_say = 2131691027;
        public static int ia_click = 2131691038;
        public static int ia_collapse = 2131691039;
        public static int ia_copy = 2131691040;
        public static int ia_cut = 2131691041;
        public static int ia_dismiss = 2131691042;
        public static int ia_empty = 2131691043;
        public static int ia_expand = 2131691044;
        public static int ia_long = 2131691045;
        public static int ia_none = 2131691046;
        public static int ia_open_link = 2131691047;
        public static int ia_other = 2131691048;
        public static int ia_paste = 2131691049;
        public static int ia_scroll_back = 2131691050;
        public static int ia_scroll_fwd = 2131691051;
        public static int imp_assign = 2131691064;
        public static int imp_empty = 2131691065;
        public static int imp_file = 2131691066;
        public static int imp_folder = 2131691067;
        public static int imp_loading = 2131691068;
        public static int imp_perm = 2131691069;
        public static int imp_title = 2131691070;
        public static int inproc_tts = 2131691084;
        public static int inproc_tts_hint = 2131691085;
        public static int intent_hint = 2131691106;
        public static int intent_uri = 2131691107;
        public static int io_failed = 2131691108;
        public static int io_saved = 2131691109;
        public static int lang_selected = 2131691139;
        public static int lang_switch_legacy = 2131691140;
        public static int lang_switch_legacy_hint = 2131691141;
        public static int lb_dialog = 2131691144;
        public static int lb_export = 2131691145;
        public static int lb_hint = 2131691146;
        public static int lb_import = 2131691147;
        public static int lb_imported = 2131691148;
        public static int lb_none = 2131691149;
        public static int lb_removed = 2131691150;
        public static int lb_sub = 2131691151;
        public static int lb_title = 2131691152;
        public static int lb_where_in = 2131691153;
        public static int lb_where_unnamed = 2131691154;
        public static int lite_max_only = 2131691156;
        public static int live_failed = 2131691168;
        public static int live_no_max = 2131691174;
        public static int live_old_max = 2131691177;
        public static int live_sent = 2131691182;
        public static int loc_coords = 2131691203;
        public static int loc_fail = 2131691204;
        public static int loc_off = 2131691206;
        public static int loc_perm = 2131691207;
        public static int loc_wait = 2131691209;
        /**
         * lt_* ids are widely spaced, for example lt_bad_model 2131691264 to lt_ended 2131691296,
         * a gap of 32. Only the lt_* entries listed here can be referenced from code that uses
         * this class.
         */
        public static int lt_bad_key = 2131691263;
        public static int lt_bad_model = 2131691264;
        public static int lt_ended = 2131691296;
        public static int lt_hint = 2131691363;
        public static int lt_key = 2131691380;
        public static int lt_key_set = 2131691402;
        public static int lt_mic = 2131691422;
        public static int lt_mic_ask = 2131691423;
        public static int lt_mic_ok = 2131691434;
        public static int lt_net = 2131691472;
        public static int lt_no_key = 2131691478;
        public static int lt_no_mic = 2131691479;
        public static int lt_no_stt = 2131691483;
        public static int lt_quota = 2131691511;
        public static int lt_sfx = 2131691545;
        public static int lt_stop_words = 2131691601;
        public static int media_back_done = 2131691742;
        public static int media_fwd_done = 2131691743;
        public static int media_next_done = 2131691744;
        public static int media_none = 2131691745;
        public static int media_pause_done = 2131691746;
        public static int media_play_done = 2131691747;
        public static int media_prev_done = 2131691748;
        public static int media_toggle_done = 2131691749;
        public static int mic_mute = 2131691751;
        public static int mic_mute_hint = 2131691752;
        public static int mn_global = 2131691760;
        public static int mn_gran = 2131691761;
        public static int mn_local = 2131691762;
        public static int mn_search = 2131691763;
        public static int nav_about = 2131691792;
        public static int nav_about_body = 2131691793;
        public static int nav_about_sub = 2131691794;
        public static int nav_advanced = 2131691795;
        public static int nav_advanced_sub = 2131691796;
        public static int nav_developer = 2131691797;
        public static int nav_dir_next = 2131691798;
        public static int nav_dir_prev = 2131691799;
        public static int nav_dir_title = 2131691800;
        public static int nav_elem_title = 2131691801;
        public static int nav_fmd = 2131691802;
        public static int nav_fmd_sub = 2131691803;
        public static int nav_g_count = 2131691804;
        public static int nav_g_four = 2131691805;
        public static int nav_g_loading = 2131691806;
        public static int nav_g_one = 2131691807;
        public static int nav_g_three = 2131691808;
        public static int nav_g_two = 2131691809;
        public static int nav_gestures = 2131691810;
        public static int nav_gestures_sub = 2131691811;
        public static int nav_home_title = 2131691812;
        public static int nav_open_a11y = 2131691813;
        public static int nav_reader_off = 2131691814;
        public static int nav_reader_on = 2131691815;
        public static int nav_reset_all = 2131691816;
        public static int nav_reset_all_done = 2131691817;
        public static int nav_sounds = 2131691818;
        public static int nav_sounds_sub = 2131691819;
        public static int nav_speech = 2131691820;
        public static int nav_speech_sub = 2131691821;
        public static int nav_status = 2131691822;
        public static int nav_verbosity = 2131691823;
        public static int nav_verbosity_sub = 2131691824;
        public static int nav_version = 2131691825;
        public static int needs_shizuku_suffix = 2131691828;
        public static int notes_body8 = 2131691840;
        public static int notif_channel = 2131691849;
        public static int nt_add_app = 2131691871;
        public static int nt_clear = 2131691872;
        public static int nt_full = 2131691873;
        public static int nt_general = 2131691874;
        public static int nt_hint = 2131691875;
        public static int nt_history = 2131691876;
        public static int nt_history_sub = 2131691877;
        public static int nt_locked = 2131691878;
        public static int nt_none = 2131691879;
        public static int nt_off = 2131691880;
        public static int nt_open = 2131691881;
        public static int nt_per_app = 2131691882;
        public static int nt_read = 2131691883;
        public static int nt_same = 2131691884;
        public static int nt_silent = 2131691885;
        public static int nt_sub = 2131691886;
        public static int nt_title = 2131691887;
        public static int nt_title_only = 2131691888;
        public static int num_auto = 2131691889;
        public static int num_digits = 2131691890;
        public static int num_smart = 2131691891;
        /**
         * ocr97_* and ocr99_* are separate name families from the plain ocr_* entries, and their
         * ids sort ahead of ocr_black. The numeric part of each name must be kept when referencing
         * it.
         */
        public static int ocr97_legacy = 2131691892;
        public static int ocr97_legacy_hint = 2131691893;
        public static int ocr99_black = 2131691894;
        public static int ocr99_blue = 2131691895;
        public static int ocr99_bottom = 2131691896;
        /**
         * ocr99_centre and ocr99_hcenter are distinct entries with different spellings and ids.
         * Use the exact spelling the field has.
         */
        public static int ocr99_centre = 2131691897;
        public static int ocr99_cyan = 2131691898;
        public static int ocr99_gray = 2131691899;
        public static int ocr99_green = 2131691900;
        public static int ocr99_hcenter = 2131691901;
        public static int ocr99_left = 2131691902;
        public static int ocr99_mid = 2131691903;
        public static int ocr99_orange = 2131691904;
        public static int ocr99_red = 2131691905;
        public static int ocr99_right = 2131691906;
        public static int ocr99_top = 2131691907;
        public static int ocr99_white = 2131691908;
        public static int ocr99_yellow = 2131691909;
        public static int ocr_black = 2131691910;
        public static int ocr_btn_c = 2131691911;
        public static int ocr_cap_black = 2131691912;
        public static int ocr_cap_err = 2131691913;
        public static int ocr_cap_ok = 2131691914;
        public static int ocr_contrast = 2131691915;
        public static int ocr_hint = 2131691916;
        public static int ocr_how = 2131691917;
        public static int ocr_how_title = 2131691918;
        public static int ocr_lang = 2131691919;
        public static int ocr_lang_ar = 2131691920;
        public static int ocr_lang_both = 2131691921;
        public static int ocr_lang_en = 2131691922;
        public static int ocr_limits8 = 2131691923;
        public static int ocr_limits_title = 2131691924;
        public static int ocr_on_switch = 2131691925;
        public static int ocr_sub = 2131691926;
        public static int ocr_test = 2131691927;
        public static int ocr_test_hint = 2131691928;
        public static int ocr_test_off = 2131691929;
        public static int ocr_test_sum = 2131691930;
        public static int ocr_title = 2131691931;
        public static int ocr_try = 2131691932;
        public static int ocr_upscale = 2131691933;
        public static int ocr_why_access = 2131691934;
        public static int ocr_why_crash = 2131691935;
        public static int ocr_why_display = 2131691936;
        public static int ocr_why_format = 2131691937;
        public static int ocr_why_internal = 2131691938;
        public static int ocr_why_interval = 2131691939;
        public static int ocr_why_secure = 2131691940;
        public static int ocr_why_window = 2131691941;
        public static int own_g_auto = 2131691962;
        public static int own_g_msg = 2131691963;
        public static int own_g_off = 2131691964;
        public static int own_g_on = 2131691965;
        public static int own_g_title = 2131691966;
        public static int own_g_turn_off = 2131691967;
        public static int own_g_turn_on = 2131691968;
        public static int pack_classic = 2131691976;
        public static int pack_click = 2131691977;
        public static int pack_glass = 2131691978;
        public static int pack_marimba = 2131691979;
        public static int pack_music = 2131691980;
        public static int pack_real = 2131691981;
        public static int pack_retro = 2131691982;
        public static int pack_soft = 2131691983;
        public static int pack_talkback = 2131691984;
        public static int pack_title = 2131691985;
        public static int pack_voiceover = 2131691986;
        public static int pack_water = 2131691987;
        public static int pack_win_classic = 2131691988;
        public static int pack_win_modern = 2131691989;
        public static int pass_now = 2131691990;
        public static int paste_done = 2131691991;
        public static int paste_empty = 2131691992;
        public static int paste_not_editable = 2131691993;
        public static int perf_auto_send = 2131691995;
        public static int perf_auto_send_hint = 2131691996;
        public static int perf_last_log = 2131691997;
        public static int perf_last_log_sub = 2131691998;
        public static int perf_log_empty = 2131691999;
        public static int perf_section = 2131692000;
        public static int perf_send = 2131692001;
        public static int perf_send_fail = 2131692002;
        public static int perf_send_sub = 2131692003;
        public static int perf_sending = 2131692004;
        public static int perf_sent = 2131692005;
        public static int pf_add = 2131692027;
        public static int pf_changes = 2131692028;
        public static int pf_delete = 2131692029;
        public static int pf_deleted = 2131692030;
        public static int pf_g_hint = 2131692031;
        public static int pf_g_nothing = 2131692032;
        public static int pf_g_pick = 2131692033;
        public static int pf_general = 2131692034;
        public static int pf_gestures = 2131692035;
        public static int pf_hint = 2131692036;
        public static int pf_none = 2131692037;
        public static int pf_off = 2131692038;
        public static int pf_on = 2131692039;
        public static int pf_pitch = 2131692040;
        public static int pf_rate = 2131692041;
        public static int pf_sub = 2131692042;
        public static int pf_title = 2131692043;
        public static int popup_confine = 2131692062;
        public static int popup_confine_hint = 2131692063;
        public static int pr_add = 2131692089;
        public static int pr_bad_regex = 2131692090;
        public static int pr_deleted = 2131692091;
        public static int pr_dict = 2131692092;
        public static int pr_dict_sub = 2131692093;
        public static int pr_edit = 2131692094;
        public static int pr_emoji = 2131692095;
        public static int pr_empty = 2131692096;
        public static int pr_entry = 2131692097;
        public static int pr_export = 2131692098;
        public static int pr_from = 2131692099;
        public static int pr_hint = 2131692100;
        public static int pr_import = 2131692101;
        public static int pr_imported = 2131692102;
        public static int pr_numbers = 2131692103;
        public static int pr_opt_case = 2131692104;
        public static int pr_opt_regex = 2131692105;
        public static int pr_opt_word = 2131692106;
        public static int pr_opts = 2131692107;
        public static int pr_punct = 2131692108;
        public static int pr_saved = 2131692109;
        public static int pr_sub = 2131692110;
        public static int pr_test = 2131692111;
        public static int pr_test_result = 2131692112;
        public static int pr_title = 2131692113;
        public static int pr_to = 2131692114;
        public static int practice_banner = 2131692115;
        public static int practice_detected = 2131692116;
        public static int practice_diag = 2131692117;
        public static int practice_exit = 2131692118;
        public static int practice_mm = 2131692119;
        public static int practice_msg = 2131692120;
        public static int practice_off = 2131692121;
        public static int practice_on = 2131692122;
        public static int practice_timeout = 2131692123;
        public static int practice_timeout_n = 2131692124;
        public static int practice_title = 2131692125;
        public static int prog_sound = 2131692126;
        /**
         * ps_* ids skip several values, for example ps_flat 2131692132 to ps_fold_closed
         * 2131692134, and ps_fold_open 2131692137 to ps_held 2131692140. The listed fields are the
         * only valid handles.
         */
        public static int ps_angle = 2131692128;
        public static int ps_book = 2131692129;
        public static int ps_face_down = 2131692130;
        public static int ps_face_up = 2131692131;
        public static int ps_flat = 2131692132;
        public static int ps_fold_closed = 2131692134;
        public static int ps_fold_half = 2131692135;
        public static int ps_fold_none = 2131692136;
        public static int ps_fold_open = 2131692137;
        public static int ps_held = 2131692140;
        public static int ps_hold = 2131692141;
        public static int ps_land_left = 2131692142;
        public static int ps_land_right = 2131692143;
        public static int ps_landscape = 2131692144;
        public static int ps_portrait = 2131692150;
        public static int ps_posture = 2131692151;
        public static int ps_screen = 2131692153;
        public static int ps_sub = 2131692154;
        public static int ps_tabletop = 2131692155;
        public static int ps_title = 2131692156;
        public static int ps_upside = 2131692158;
        public static int rc_hint = 2131692185;
        public static int rc_sub = 2131692186;
        public static int rc_title = 2131692187;
        public static int rd_back = 2131692188;
        public static int rd_checked = 2131692189;
        public static int rd_collapsed = 2131692190;
        public static int rd_copied = 2131692191;
        public static int rd_cut = 2131692192;
        public static int rd_deleted = 2131692193;
        public static int rd_disabled = 2131692194;
        public static int rd_engine = 2131692195;
        public static int rd_engine_default = 2131692196;
        public static int rd_err_service_off = 2131692197;
        public static int rd_expanded = 2131692198;
        public static int rd_external = 2131692199;
        public static int rd_external_hint = 2131692200;
        public static int rd_fmd_no_answer = 2131692201;
        public static int rd_fmd_not_found = 2131692202;
        public static int rd_fmd_sent = 2131692203;
        public static int rd_gran_button = 2131692204;
        public static int rd_gran_char = 2131692205;
        public static int rd_gran_col = 2131692206;
        public static int rd_gran_control = 2131692207;
        public static int rd_gran_default = 2131692208;
        public static int rd_gran_heading = 2131692209;
        public static int rd_gran_landmark = 2131692210;
        public static int rd_gran_line = 2131692211;
        public static int rd_gran_link = 2131692212;
        public static int rd_gran_list = 2131692213;
        public static int rd_gran_para = 2131692214;
        public static int rd_gran_punct = 2131692215;
        public static int rd_gran_rate = 2131692216;
        public static int rd_gran_row = 2131692217;
        public static int rd_gran_table = 2131692218;
        public static int rd_gran_word = 2131692219;
        public static int rd_hint_activate = 2131692220;
        public static int rd_hint_edit = 2131692221;
        public static int rd_hint_long = 2131692222;
        public static int rd_hints = 2131692223;
        public static int rd_in_grid = 2131692224;
        public static int rd_in_list = 2131692225;
        public static int rd_in_table = 2131692226;
        public static int rd_item_of = 2131692227;
        public static int rd_kb_echo = 2131692228;
        public static int rd_lang_ar = 2131692229;
        public static int rd_lang_auto = 2131692230;
        public static int rd_lang_code = 2131692231;
        public static int rd_lang_en = 2131692232;
        public static int rd_lang_system = 2131692233;
        public static int rd_language = 2131692234;
        public static int rd_list_pos = 2131692235;
        public static int rd_lm_aside = 2131692236;
        public static int rd_lm_banner = 2131692237;
        public static int rd_lm_form = 2131692238;
        public static int rd_lm_info = 2131692239;
        public static int rd_lm_main = 2131692240;
        public static int rd_lm_nav = 2131692241;
        public static int rd_lm_region = 2131692242;
        public static int rd_lm_search = 2131692243;
        public static int rd_new_line = 2131692244;
        public static int rd_no_more = 2131692245;
        public static int rd_no_notif = 2131692246;
        public static int rd_no_scroll = 2131692247;
        public static int rd_no_sel = 2131692248;
        public static int rd_not_assigned = 2131692249;
        public static int rd_not_checked = 2131692250;
        public static int rd_not_editing = 2131692251;
        public static int rd_not_found = 2131692252;
        public static int rd_nothing = 2131692253;
        public static int rd_notifs = 2131692254;
        public static int rd_ocr_failed = 2131692255;
        public static int rd_ocr_found = 2131692256;
        public static int rd_ocr_image = 2131692257;
        public static int rd_ocr_none = 2131692258;
        public static int rd_ocr_off = 2131692259;
        public static int rd_ocr_off_now = 2131692260;
        public static int rd_ocr_on_now = 2131692261;
        public static int rd_ocr_unsupported = 2131692262;
        public static int rd_ocr_working = 2131692263;
        public static int rd_off = 2131692264;
        public static int rd_on = 2131692265;
        public static int rd_password_chars = 2131692266;
        public static int rd_pasted = 2131692267;
        public static int rd_percent = 2131692268;
        public static int rd_pitch = 2131692269;
        public static int rd_practice_off = 2131692270;
        public static int rd_practice_on = 2131692271;
        public static int rd_practice_saw = 2131692272;
        public static int rd_punct_all = 2131692273;
        public static int rd_punct_most = 2131692274;
        public static int rd_punct_none = 2131692275;
        public static int rd_punct_some = 2131692276;
        public static int rd_rate = 2131692277;
        public static int rd_rate_now = 2131692278;
        public static int rd_read_scroll = 2131692279;
        public static int rd_reset_confirm = 2131692280;
        public static int rd_reset_do = 2131692281;
        public static int rd_role_button = 2131692282;
        public static int rd_role_checkbox = 2131692283;
        public static int rd_role_dropdown = 2131692284;
        public static int rd_role_edit = 2131692285;
        public static int rd_role_grid = 2131692286;
        public static int rd_role_heading = 2131692287;
        public static int rd_role_image = 2131692288;
        public static int rd_role_link = 2131692289;
        public static int rd_role_list = 2131692290;
        public static int rd_role_progress = 2131692291;
        public static int rd_role_radio = 2131692292;
        public static int rd_role_slider = 2131692293;
        public static int rd_role_switch = 2131692294;
        public static int rd_role_tab = 2131692295;
        public static int rd_role_web = 2131692296;
        /**
         * rd_row_col, rd_item_of, rd_list_pos and similar positional strings are looked up only by
         * id. Any placeholder arguments they take are defined by the resource text, not by this
         * class.
         */
        public static int rd_row_col = 2131692297;
        public static int rd_sel_all = 2131692298;
        public static int rd_sel_off = 2131692299;
        public static int rd_sel_on = 2131692300;
        public static int rd_selected = 2131692301;
        public static int rd_sep = 2131692302;
        public static int rd_sound_volume = 2131692303;
        public static int rd_sounds_enable = 2131692304;
        public static int rd_sounds_off = 2131692305;
        public static int rd_sounds_on = 2131692306;
        public static int rd_space = 2131692307;
        public static int rd_stop_touch_always = 2131692308;
        public static int rd_tab = 2131692309;
        public static int rd_test_phrase = 2131692310;
        public static int rd_test_speech = 2131692311;
        public static int rd_text_end = 2131692312;
        public static int rd_text_start = 2131692313;
        public static int rd_tts_settings = 2131692314;
        public static int rd_unlabeled = 2131692315;
        public static int rd_unselected = 2131692316;
        public static int rd_vibrate = 2131692317;
        public static int rd_window_n = 2131692318;
        public static int rd_with_conditions = 2131692319;
        public static int sep_list = 2131692372;
        public static int sep_sentence = 2131692373;
        public static int set_ai_describe = 2131692397;
        public static int set_ai_describe_hint = 2131692398;
        public static int set_ai_screen_summary = 2131692399;
        public static int set_ai_screen_summary_hint = 2131692400;
        public static int set_ai_translate = 2131692401;
        public static int set_ai_translate_hint = 2131692402;
        public static int set_detailed_focus = 2131692403;
        public static int set_fast_list_read = 2131692406;
        public static int set_nav_wrap = 2131692407;
        public static int set_smart_names = 2131692408;
        public static int set_wrap_hint = 2131692409;
        public static int shz_need_permission = 2131692450;
        public static int shz_ready = 2131692459;
        public static int snd_err_big = 2131692470;
        public static int snd_err_read = 2131692471;
        public static int snd_file_set = 2131692472;
        public static int snd_k_actionable = 2131692473;
        public static int snd_k_actions_available = 2131692474;
        public static int snd_k_actions_menu = 2131692475;
        public static int snd_k_activate = 2131692476;
        public static int snd_k_app_change = 2131692477;
        public static int snd_k_asr_cancel = 2131692478;
        public static int snd_k_asr_end = 2131692479;
        public static int snd_k_asr_fail = 2131692480;
        public static int snd_k_asr_start = 2131692481;
        public static int snd_k_asr_success = 2131692482;
        public static int snd_k_back = 2131692483;
        public static int snd_k_battery_low = 2131692484;
        public static int snd_k_camera = 2131692485;
        public static int snd_k_cancel = 2131692486;
        public static int snd_k_charge_full = 2131692487;
        public static int snd_k_charger_off = 2131692488;
        public static int snd_k_charger_on = 2131692489;
        public static int snd_k_check_off = 2131692490;
        public static int snd_k_check_on = 2131692491;
        public static int snd_k_clear_notifications = 2131692492;
        public static int snd_k_copy = 2131692493;
        public static int snd_k_copy_append = 2131692494;
        public static int snd_k_delete_text = 2131692495;
        public static int snd_k_device_lock = 2131692496;
        public static int snd_k_edge = 2131692497;
        public static int snd_k_edit_box = 2131692498;
        public static int snd_k_editable = 2131692499;
        public static int snd_k_error = 2131692500;
        public static int snd_k_expandable = 2131692501;
        public static int snd_k_extract = 2131692502;
        public static int snd_k_first_item = 2131692503;
        public static int snd_k_focus = 2131692504;
        public static int snd_k_focus_action = 2131692505;
        public static int snd_k_gesture = 2131692506;
        public static int snd_k_gesture_end = 2131692507;
        public static int snd_k_gesture_fail = 2131692508;
        public static int snd_k_gesture_start = 2131692509;
        public static int snd_k_hold_multi = 2131692510;
        public static int snd_k_hour_chime = 2131692511;
        public static int snd_k_keyboard_hidden = 2131692512;
        public static int snd_k_keyboard_shown = 2131692513;
        public static int snd_k_last_item = 2131692514;
        public static int snd_k_link = 2131692515;
        public static int snd_k_load_complete = 2131692516;
        public static int snd_k_long_press = 2131692517;
        public static int snd_k_menu_focus = 2131692518;
        public static int snd_k_next_item = 2131692519;
        public static int snd_k_next_text = 2131692520;
        public static int snd_k_not_focusable = 2131692521;
        public static int snd_k_notification = 2131692522;
        public static int snd_k_ocr = 2131692523;
        public static int snd_k_ocr_fail = 2131692524;
        public static int snd_k_ocr_start = 2131692525;
        public static int snd_k_page_change = 2131692526;
        public static int snd_k_paste = 2131692527;
        public static int snd_k_popup = 2131692528;
        public static int snd_k_prev_item = 2131692529;
        public static int snd_k_prev_text = 2131692530;
        public static int snd_k_progress = 2131692531;
        public static int snd_k_reader_off = 2131692532;
        public static int snd_k_reader_on = 2131692533;
        public static int snd_k_screen_off = 2131692534;
        public static int snd_k_screen_on = 2131692535;
        public static int snd_k_screenshot = 2131692536;
        public static int snd_k_scroll = 2131692537;
        public static int snd_k_scroll_down = 2131692538;
        public static int snd_k_scroll_left = 2131692539;
        public static int snd_k_scroll_right = 2131692540;
        public static int snd_k_scroll_up = 2131692541;
        public static int snd_k_selectable = 2131692542;
        public static int snd_k_slider = 2131692543;
        public static int snd_k_speech_off = 2131692544;
        public static int snd_k_speech_on = 2131692545;
        public static int snd_k_speech_pause = 2131692546;
        public static int snd_k_speech_resume = 2131692547;
        public static int snd_k_swipe_back_forth = 2131692548;
        public static int snd_k_swipe_down = 2131692549;
        public static int snd_k_swipe_left = 2131692550;
        public static int snd_k_swipe_multi = 2131692551;
        public static int snd_k_swipe_right = 2131692552;
        public static int snd_k_swipe_up = 2131692553;
        public static int snd_k_switch_off = 2131692554;
        public static int snd_k_switch_on = 2131692555;
        public static int snd_k_tap_multi = 2131692556;
        public static int snd_k_text_select = 2131692557;
        public static int snd_k_timer_duration = 2131692558;
        public static int snd_k_timer_end = 2131692559;
        public static int snd_k_timer_start = 2131692560;
        public static int snd_k_toggle = 2131692561;
        public static int snd_k_toggle_off = 2131692562;
        public static int snd_k_toggle_on = 2131692563;
        public static int snd_k_translate = 2131692564;
        public static int snd_k_typing = 2131692565;
        public static int snd_k_unlock = 2131692566;
        public static int snd_k_volume_down = 2131692567;
        public static int snd_k_volume_up = 2131692568;
        public static int snd_k_window = 2131692569;
        public static int snd_open = 2131692570;
        public static int snd_pick_file = 2131692571;
        public static int snd_reset = 2131692572;
        public static int snd_reset_done = 2131692573;
        public static int snd_src_default = 2131692574;
        public static int snd_src_file = 2131692575;
        public static int snd_src_silent = 2131692576;
        public static int snd_src_tone = 2131692577;
        public static int snd_volume = 2131692578;
        public static int snd_volume_of = 2131692579;
        public static int sp_duck = 2131692588;
        public static int sp_split = 2131692589;
        public static int sp_tts_earcons = 2131692590;
        public static int speech_on_word = 2131692591;
        public static int st_battery = 2131692658;
        public static int st_charging = 2131692659;
        public static int st_no_edit = 2131692660;
        public static int st_pitch = 2131692661;
        public static int st_volume = 2131692662;
        public static int stall_clear = 2131692663;
        public static int stall_cleared = 2131692664;
        public static int stall_empty = 2131692665;
        public static int stall_sub = 2131692666;
        public static int stall_title = 2131692667;
        /**
         * The digit in stop_grace_16 is part of the name, so the field and its hint must be
         * referenced exactly as stop_grace_16 and stop_grace_16_hint.
         */
        public static int stop_grace_16 = 2131692690;
        public static int stop_grace_16_hint = 2131692691;
        public static int stop_order_legacy = 2131692692;
        public static int stop_order_legacy_hint = 2131692693;
        public static int sx_earcon_first = 2131692708;
        public static int sz_anim = 2131692762;
        public static int sz_apply = 2131692763;
        public static int sz_apply_sub = 2131692764;
        public static int sz_appops = 2131692765;
        public static int sz_bucket = 2131692766;
        public static int sz_idle = 2131692767;
        public static int sz_nothing = 2131692768;
        public static int sz_refresh = 2131692769;
        public static int sz_renice = 2131692770;
        public static int sz_title = 2131692771;
        public static int time_range_hint = 2131692786;
        public static int unlock_already = 2131692952;
        public static int unlock_doing = 2131692953;
        public static int unlock_secure = 2131692954;
        public static int up_assign = 2131692955;
        public static int up_count = 2131692956;
        public static int up_count_packs = 2131692957;
        public static int up_default_name = 2131692958;
        public static int up_delete = 2131692959;
        public static int up_delete_q = 2131692960;
        public static int up_deleted = 2131692961;
        public static int up_done = 2131692962;
        public static int up_empty = 2131692963;
        public static int up_hint = 2131692964;
        public static int up_import = 2131692965;
        public static int up_import_sub = 2131692966;
        public static int up_importing = 2131692967;
        public static int up_in_use = 2131692968;
        public static int up_mine = 2131692969;
        public static int up_name = 2131692970;
        public static int up_none = 2131692971;
        public static int up_sounds = 2131692972;
        public static int up_title = 2131692973;
        public static int up_unused = 2131692974;
        public static int up_use = 2131692975;
        /**
         * vib_ms 2131693021 is followed by vo_pacing 2131693024, and the vol_* entries skip widely
         * (vol_mute 2131693044 to vol_set 2131693056). Ids here cannot be stepped through as a
         * range.
         */
        public static int vib_ms = 2131693021;
        public static int vo_pacing = 2131693024;
        public static int vo_pacing_hint = 2131693025;
        public static int vol_change = 2131693034;
        public static int vol_down = 2131693036;
        public static int vol_mute = 2131693044;
        public static int vol_set = 2131693056;
        public static int vol_stream = 2131693057;
        public static int vol_up = 2131693059;
        public static int walk_cap_legacy = 2131693082;
        public static int walk_cap_legacy_hint = 2131693083;
        public static int win_announce = 2131693087;
        public static int win_now = 2131693088;
        public static int win_untitled = 2131693089;
        public static int yt_channel_q = 2131693103;
        public static int yt_title_q = 2131693112;
        public static int yt_type = 2131693113;
        /**
         * Private so the group cannot be instantiated.
         */
        private string() {}
    }

    /**
     * Style ids are applied as themes, for example through setTheme or a manifest reference.
     * Passing this id to a string or drawable lookup does not yield a theme.
     */
    public static final class style {
        /**
         * The only style exposed here. Renaming the theme resource without updating this name
         * leaves references to a field that no longer matches any resource.
         */
        public static int Theme_FSR = 2131755277;
        private style() {}
    }
}
