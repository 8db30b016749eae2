/*
 * Builds the secondary pages of the settings activity as scrollable forms and maps screen keys to
 * them. view() and title() turn a screen string, either a fixed key from the companion object or a
 * "prof:"/"profg:" prefix followed by a package name, into a page and its heading. Each builder
 * gets a scroll/form pair from ui.page(), fills the form with rows, switches and notes whose
 * values it reads from Core at build time, and returns the scroll view. Taps open ui.choose,
 * ui.input or ui.confirm dialogs, often with callback objects that receive this instance. Several
 * inline handlers write back through Core and then call activity.show() so the page is rebuilt
 * with the new values.
 */
package com.bralavan.screenreader.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.DateUtils
import android.view.View
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.RestoreGuard
import org.json.JSONArray
import org.json.JSONObject

/**
 * More settings pages: pronunciation, dictionary, labels, profiles, notifications and the
 * device extras.
 */
class More(val activity: MainActivity) {

    /**
     * A getter, so every use reads activity.ui again rather than keeping a reference from
     * construction time.
     */
    val ui get() = activity.ui

    // ---- Dictionary: a list of replacement rules (JSON array) ----
    fun dict(): JSONArray = try {
        // A null reply from the core is treated as an empty array. Any parse failure, including a
        // reply that is not a JSON array, also yields an empty array, so callers can loop over the
        // result without checks. The dictionary page, edit() and the pronunciation page each call
        // this afresh.
        JSONArray(Core.call(2) ?: "[]")
    } catch (_: Throwable) {
        JSONArray()
    }

    /**
     * Lays out an add row, one row per rule (or an empty note), then export and import rows. The
     * list is read once here, so the rows reflect the stored rules only as of this build.
     */
    private fun dictionary(): View {
        val page = ui.page(); val scroll = page.first; val form = page.second
        val list = dict()
        form.addView(ui.row(activity.getString(R.string.pr_add)) { edit(-1) })
        if (list.length() == 0) form.addView(ui.note(activity.getString(R.string.pr_empty)))
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            // "word" counts as on when the key is missing, while "case" and "regex" count as off.
            // This matches edit(), which starts new rules with word=true. For example,
            // {"from":"a"} shows only the word option.
            val opts = listOfNotNull(
                if (item.optBoolean("word", true)) activity.getString(R.string.pr_opt_word) else null,
                if (item.optBoolean("case")) activity.getString(R.string.pr_opt_case) else null,
                if (item.optBoolean("regex")) activity.getString(R.string.pr_opt_regex) else null
            )
            // The closure captures the position i in the array read for this build. That position
            // points at the right rule only while the stored list is unchanged, which holds
            // because the page is rebuilt after edits.
            form.addView(ui.row(entryLabel(item), opts.joinToString(activity.getString(R.string.sep_list))) {
                ui.choose(entryLabel(item), listOf(activity.getString(R.string.pr_edit), activity.getString(R.string.fsrx_delete)), -1,
                    DictionaryDeleteEntry(this, i))
            })
        }
        form.addView(ui.row(activity.getString(R.string.pr_export)) {
            // Export passes true and a suggested file name. Import passes false and no name. The
            // writer and reader objects receive this instance.
            activity.pickFile(true, "pronunciation.json", DictionaryExportWriter(this))
        })
        form.addView(ui.row(activity.getString(R.string.pr_import)) {
            activity.pickFile(false, "", DictionaryImportReader(this))
        })
        return scroll
    }

    // Volume-key patterns and their labels, in the same order.
    private val vkPatterns = listOf("","","","UP_LONG","DOWN_1","DOWN_2","DOWN_3","DOWN_LONG","BOTH")
    /**
     * vkLabels[i] names vkPatterns[i], and both hold nine entries. A pattern added without a label
     * at the same position would make vkLabels[i] in extras() go out of range.
     */
    private val vkLabels = intArrayOf(R.string.c22_vk_up1, R.string.c22_vk_up2, R.string.c22_vk_up3, R.string.c22_vk_uplong,
        R.string.c22_vk_down1, R.string.c22_vk_down2, R.string.c22_vk_down3, R.string.c22_vk_downlong, R.string.c22_vk_both)

    /**
     * Pass -1 to create a rule, or an array position to edit one. Two input dialogs run in
     * sequence. A blank first answer ends the edit without saving. After the second answer the
     * whole array is saved through saveDict and the page is redrawn.
     */
    fun edit(index: Int) {
        val list = dict()
        // An existing rule is the JSONObject held inside list, so mutating it changes list itself
        // and saving list carries the edit without reinserting it.
        val item = if (index >= 0) list.getJSONObject(index) else JSONObject().put("word", true)
        ui.input(activity.getString(R.string.pr_from), item.optString("from")) { from ->
            if (from.isBlank()) return@input
            ui.input(activity.getString(R.string.pr_to), item.optString("")) { toText ->
                item.put("from", from).put("", toText)
                // Only new rules are appended, because an edited rule is already in list.
                if (index < 0) list.put(item)
                saveDict(list)
                activity.show()
            }
        }
    }

    /**
     * Formats a rule through the pr_entry format string. Fields that are missing come out as empty
     * text, because optString returns an empty string for absent keys.
     */
    private fun entryLabel(o: JSONObject) = activity.getString(R.string.pr_entry, o.optString("from"), o.optString(""))

    // ---- Extras: volume keys, curtain, clipboard history, gesture pause ----
    private fun extras(): View {
        val page = ui.page(); val scroll = page.first; val form = page.second
        form.addView(ui.section(activity.getString(R.string.c22_vk)))
        form.addView(ui.switch(activity.getString(R.string.c22_vk_on), Core.flag("")) { Core.set("", if (it) "1" else "0") })
        // Parsed once per build. Each row closure keeps its own cur from this map, so a change
        // appears only after the page is rebuilt.
        val map = vkMap()
        // Offers only catalog types with cat 0 that need no extra input (ask NONE) and that
        // Catalog.offered accepts.
        val types = Catalog.TYPES.filter { it.cat == 0 && it.ask == Catalog.Ask.NONE && Catalog.offered(it) }
        vkPatterns.forEachIndexed { i, p ->
            val cur = map[p]
            // A mapped pattern shows its catalog label when the label resource is nonzero, and
            // otherwise shows the raw stored name. An unmapped pattern shows the plain-volume
            // text.
            val desc = if (cur != null) {
                Catalog.label(cur).takeIf { it != 0 }?.let { activity.getString(it) } ?: cur
            } else activity.getString(R.string.c22_vk_volume)
            form.addView(ui.row(activity.getString(vkLabels[i]), desc) {
                val items = listOf(activity.getString(R.string.c22_vk_volume)) + types.map { activity.getString(it.label) }
                // 0 = plain volume, then the offered actions
                val sel = if (cur != null) types.indexOfFirst { it.name == cur } + 1 else 0
                // If the stored action is not among types, indexOfFirst gives -1, so the selection
                // becomes 0 and the plain-volume entry is highlighted. VkMapChoice receives the
                // pattern and the same filtered types list, so the chosen index maps back
                // consistently.
                ui.choose(activity.getString(vkLabels[i]), items, sel, VkMapChoice(this, p, types))
            })
        }
        form.addView(ui.note(activity.getString(R.string.c22_vk_note)))
        // The curtain and clipboard switches pass handler objects instead of lambdas. The value
        // they show comes from Core.flag at build time.
        form.addView(ui.section(activity.getString(R.string.c22_curtain)))
        form.addView(ui.switch(activity.getString(R.string.c22_curtain_boot), Core.flag("curtain_boot"), CurtainBootToggle))
        form.addView(ui.note(activity.getString(R.string.c22_curtain_note)))
        form.addView(ui.section(activity.getString(R.string.c22_clip)))
        form.addView(ui.switch(activity.getString(R.string.c22_clip_on), Core.flag("clip_history"), ClipHistoryToggle))
        form.addView(ui.note(activity.getString(R.string.c22_clip_note)))
        form.addView(ui.section(activity.getString(R.string.c22_pause)))
        form.addView(ui.note(activity.getString(R.string.c22_pause_note)))
        return scroll
    }

    // ---- Labels: things you've named by hand. Each row is one label with all its places ----
    private fun labels(): View {
        // One row per stored label. The row's subtitle summarises where the label applies, and
        // tapping offers edit or delete through LabelItemChoice.
        val page = ui.page(); val scroll = page.first; val form = page.second
        form.addView(ui.note(activity.getString(R.string.lb_hint)))
        val list = labelsJson()
        if (list.length() == 0) form.addView(ui.note(activity.getString(R.string.lb_none)))
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            val pkg = item.optString("pkg")
            // The app name is looked up only when a package is stored. Otherwise
            // LabelPlace.summary receives an empty app name together with the unnamed-place text.
            val app = if (pkg.isNotEmpty()) activity.appName(pkg) else ""
            val where = LabelPlace.summary(app, item.optString("key"), activity.getString(R.string.sep_list),
                activity.getString(R.string.lb_where_unnamed)) { activity.getString(R.string.lb_where_in, it) }
            // LabelItemChoice gets both the JSONObject and its array position, so it can edit the
            // object or remove the entry by index.
            form.addView(ui.row(item.optString("label"), where) {
                ui.choose(item.optString("label"), listOf(activity.getString(R.string.pr_edit), activity.getString(R.string.fsrx_delete)), -1,
                    LabelItemChoice(this, item, i))
            })
        }
        form.addView(ui.row(activity.getString(R.string.lb_export)) {
            activity.pickFile(true, "labels.json", LabelsExportWriter(this))
        })
        form.addView(ui.row(activity.getString(R.string.lb_import)) {
            activity.pickFile(false, "", LabelsImportReader(this))
        })
        return scroll
    }

    fun labelsJson(): JSONArray = try {
        // A null reply becomes "{}". A missing or non-array "labels" field becomes an empty array,
        // and a parse failure is caught the same way.
        JSONObject(Core.call(9) ?: "{}").optJSONArray("labels") ?: JSONArray()
    } catch (_: Throwable) {
        JSONArray()
    }

    // ---- Magic OS: restoring accessibility services ----
    private fun magicOs(): View {
        val page = ui.page(); val scroll = page.first; val form = page.second
        form.addView(ui.note(activity.getString(R.string.c23_intro)))
        form.addView(ui.switch(activity.getString(R.string.c23_on), Core.flag("a11y_restore"), RestoreToggle))
        // Read once per build. The row shows the stored text, or the "none" text when it is empty.
        val extra = Core.get("a11y_restore_extra")
        form.addView(ui.row(activity.getString(R.string.c23_extra), extra.ifEmpty { activity.getString(R.string.c23_extra_none) }) {
            activity.pickService(RestoreExtraAdder(this))
        })
        // The clear row and the note with the raw value appear only when something is stored.
        if (extra.isNotEmpty()) {
            form.addView(ui.row(activity.getString(R.string.c23_extra_clear)) {
                // Clearing and then calling show() rebuilds the page, so the clear row and the
                // note disappear at once.
                Core.set("a11y_restore_extra", "")
                activity.show()
            })
            form.addView(ui.note(extra))
        }
        form.addView(ui.section(activity.getString(R.string.c23_protect)))
        form.addView(ui.row(activity.getString(R.string.c23_protect_btn), activity.getString(R.string.c23_protect_sub)) {
            // Any failure to open the battery optimisation screen, such as no activity handling
            // the intent, is swallowed and the tap does nothing.
            try {
                activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Throwable) {
            }
        })
        // A row with no subtitle whose tap is handled by MagicOsAction.
        form.addView(ui.row(activity.getString(R.string.c23_protect_adb), null, MagicOsAction(this)))
        form.addView(ui.section(activity.getString(R.string.c23_guide)))
        form.addView(ui.note(activity.getString(R.string.c23_guide_body)))
        form.addView(ui.row(activity.getString(R.string.c23_restore_now)) {
            // Runs the restore immediately with the reason "manual". The toast follows as soon as
            // that call returns without throwing.
            RestoreGuard.maybeRestoreNow(activity, "manual")
            activity.toast(activity.getString(R.string.c23_restore_done))
        })
        return scroll
    }

    private fun notifHistory(): View {
        val page = ui.page(); val scroll = page.first; val form = page.second
        // A null reply or a parse failure gives an empty history, which shows the "none" note.
        val list: JSONArray = try {
            JSONArray(Core.call(12) ?: "[]")
        } catch (_: Throwable) {
            JSONArray()
        }
        // The clear row appears only when there are entries. It calls the core and then rebuilds,
        // so the page refreshes to the empty note.
        if (list.length() == 0) {
            form.addView(ui.note(activity.getString(R.string.nt_none)))
        } else {
            form.addView(ui.row(activity.getString(R.string.nt_clear)) {
                Core.call(13); activity.show()
            })
        }
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            // The entry time is shown relative to now at minute resolution, so an entry stamped 90
            // seconds ago reads as one minute ago.
            val age = DateUtils.getRelativeTimeSpanString(
                item.optLong(""),
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS
            ).toString()
            // Blank parts are dropped before joining, so a missing title gives just "Mail" rather
            // than "Mail" followed by a dangling separator.
            val title = listOf(item.optString("app"), item.optString("title"))
                .filter { it.isNotBlank() }
                .joinToString(activity.getString(R.string.sep_list))
            val desc = listOf(item.optString("text"), age)
                .filter { it.isNotBlank() }
                .joinToString(activity.getString(R.string.sep_list))
            // Tapping a row hands that notification's text to the core through call 14. The row
            // has no other effect here.
            form.addView(ui.row(title, desc) { Core.call(14, 0L, 0, item.optString("text")) })
        }
        return scroll
    }

    /**
     * The stored notification modes. Their order must match ntLabels(), because both lists are
     * looked up by the same index.
     */
    val ntKeys = listOf("full", "title", "silent", "off")

    private fun notifications(): View {
        val page = ui.page(); val scroll = page.first; val form = page.second
        form.addView(ui.switch(activity.getString(R.string.rd_notifs), Core.flag("notifications")) {
            Core.set("notifications", if (it) "1" else "0")
        })

        // The general setting offers only the first three modes. The stored value's index is
        // clamped to 0..2, so an unknown value (-1) shows as full (0), and "off" (3) shows as
        // silent (2).
        val nlabels = ntLabels().take(3)
        val cur = ntKeys.indexOf(Core.get("notif_read")).coerceIn(0, 2)
        form.addView(ui.row(activity.getString(R.string.nt_general), nlabels[cur]) {
            ui.choose(activity.getString(R.string.nt_general), nlabels, cur, NotifReadChoice(this))
        })

        // The locked-screen, filter and caller switches use handler objects, and each shows the
        // value read from Core at build time.
        form.addView(ui.switch(activity.getString(R.string.nt_locked), Core.flag("notif_locked"), NotificationsLocked))

        // Opens the page whose key equals NOTIF_H.
        form.addView(ui.row(activity.getString(R.string.nt_history), activity.getString(R.string.nt_history_sub)) { activity.go("notif_h") })

        form.addView(ui.switch(activity.getString(R.string.c22_nf), Core.flag("notif_filter"), NotificationsFilter))
        // Both word lists share one loop. Each row's dialog starts with the value read at build
        // time and passes its setting key to NotifTextSetting, which is given this instance as
        // well.
        for ((key, label) in listOf("notif_mute_words" to R.string.c22_nf_mute, "notif_only_words" to R.string.c22_nf_only)) {
            val v = Core.get(key)
            val desc = v.ifEmpty { activity.getString(R.string.c22_nf_none) }
            form.addView(ui.row(activity.getString(label), desc) {
                ui.input(activity.getString(label), v, activity.getString(R.string.c22_nf_hint), secret = true, done = NotifTextSetting(key, this))
            })
        }
        form.addView(ui.note(activity.getString(R.string.c22_nf_note)))
        form.addView(ui.switch(activity.getString(R.string.c22_caller), Core.flag("announce_caller"), AnnounceCaller))

        form.addView(ui.section(activity.getString(R.string.nt_per_app)))
        val apps = ntApps()
        // Rows are sorted by display name rather than by package.
        for (k in apps.keys().asSequence().toList().sortedBy { activity.appName(it) }) {
            // A missing or unknown stored mode falls back to index 0. For example, "silent" maps
            // to 2.
            val ci = ntKeys.indexOf(apps.optString(k)).let { if (it < 0) 0 else it }
            // The dialog list has five entries, because the extra "same as general" choice is
            // appended after the four modes. NotifAppSelection receives the package name k.
            form.addView(ui.row(activity.appName(k), ntLabels()[ci]) {
                // the last choice follows the general setting
                ui.choose(activity.appName(k), ntLabels() + activity.getString(R.string.nt_same), ci, NotifAppSelection(this, k))
            })
        }
        form.addView(ui.row(activity.getString(R.string.nt_add_app)) {
            // The picked app is handled by NotifAppPicker, which receives this instance.
            activity.pickApp(NotifAppPicker(this))
        })
        form.addView(ui.note(activity.getString(R.string.nt_hint)))
        return scroll
    }

    /**
     * Holds a JSON object keyed by package name whose values are ntKeys entries. An empty setting
     * is treated as {}, and a parse failure gives an empty object.
     */
    fun ntApps(): JSONObject = try {
        JSONObject(Core.get("notif_apps").ifEmpty { "{}" })
    } catch (_: Throwable) {
        JSONObject()
    }

    /**
     * The order must stay aligned with ntKeys.
     */
    fun ntLabels(): List<String> = listOf(
        activity.getString(R.string.nt_full),
        activity.getString(R.string.nt_title_only),
        activity.getString(R.string.nt_silent),
        activity.getString(R.string.nt_off)
    )

    // ---- Profiles (shortcuts): per-app setting/gesture overrides, stored in the core. ----
    fun prof(pkg: String): JSONObject = try {
        // Asks the core for one package's profile. A null or empty reply becomes {}. Callers read
        // its optional "settings" and "gestures" objects.
        JSONObject(Core.call(5, 0L, 0, pkg)?.ifEmpty { "{}" } ?: "{}")
    } catch (_: Throwable) {
        JSONObject()
    }

    fun saveProf(pkg: String, obj: JSONObject) {
        // Package name and JSON travel as one string joined by a newline, for example
        // "pkg\n{...}".
        Core.call(6, 0L, 0, pkg + "\n" + obj)
    }

    /**
     * Builds one profile row. values holds the stored strings and labels their display text in the
     * same order. An absent key shows the "general" text, a known value shows its label, and any
     * other stored value shows raw. For example, "137" for speech_rate is not in the step-10 list,
     * so it displays as "137".
     */
    private fun pick(pkg: String, key: String, label: String, values: List<String>, labels: List<String>): View {
        // prof() is called per row, so the profile page queries the core once for each setting
        // row.
        val settings = prof(pkg).optJSONObject("settings") ?: JSONObject()
        val current = if (settings.has(key)) {
            val i = values.indexOf(settings.optString(key))
            if (i >= 0) labels[i] else settings.optString(key)
        } else activity.getString(R.string.pf_general)
        return ui.row(label, current) {
            val all = listOf(activity.getString(R.string.pf_general)) + labels
            // The choice list is shifted by one because entry 0 is "general". A stored value
            // missing from values gives -1 + 1 = 0.
            val cur = if (settings.has(key)) values.indexOf(settings.optString(key)) + 1 else 0
            // ProfilePickSetting gets the values list so it can turn the chosen index back into a
            // stored string.
            ui.choose(label, all, cur, ProfilePickSetting(this, pkg, key, values))
        }
    }

    private fun profile(pkg: String): View {
        val page = ui.page(); val scroll = page.first; val form = page.second
        // These are the same "1"/"0" strings that the global switches in this class write.
        val onOff = listOf("1", "0")
        val onOffL = listOf(activity.getString(R.string.pf_on), activity.getString(R.string.pf_off))
        // 20..400 step 10 gives 39 choices. Values and labels are the same numbers, so the display
        // is the raw number.
        form.addView(pick(pkg, "speech_rate", activity.getString(R.string.pf_rate),
            (20..400 step 10).map { it.toString() },
            (20..400 step 10).map { it.toString() }))
        // 50..200 step 10 gives 16 choices.
        form.addView(pick(pkg, "speech_pitch", activity.getString(R.string.pf_pitch),
            (50..200 step 10).map { it.toString() },
            (50..200 step 10).map { it.toString() }))
        form.addView(pick(pkg, "hints", activity.getString(R.string.rd_hints), onOff, onOffL))
        form.addView(pick(pkg, "list_position", activity.getString(R.string.rd_list_pos), onOff, onOffL))
        form.addView(pick(pkg, "punctuation", activity.getString(R.string.pr_punct),
            listOf("none", "some", "most", "all"),
            listOf(activity.getString(R.string.rd_punct_none), activity.getString(R.string.rd_punct_some),
                activity.getString(R.string.rd_punct_most), activity.getString(R.string.rd_punct_all))))
        form.addView(pick(pkg, "key_echo", activity.getString(R.string.rd_kb_echo),
            listOf("chars", "words", "both", "off"),
            listOf(activity.getString(R.string.echo_chars), activity.getString(R.string.echo_words),
                activity.getString(R.string.echo_both), activity.getString(R.string.echo_off))))
        form.addView(pick(pkg, "sounds_on", activity.getString(R.string.rd_sounds_enable), onOff, onOffL))
        form.addView(pick(pkg, "announce_windows", activity.getString(R.string.win_announce), onOff, onOffL))
        form.addView(pick(pkg, "notifications", activity.getString(R.string.rd_notifs), onOff, onOffL))
        // Counts the gestures that this profile overrides.
        val g = prof(pkg).optJSONObject("gestures")?.length() ?: 0
        // The route equals the PROFG prefix followed by the package name, which view() resolves to
        // profileGestures.
        form.addView(ui.row(activity.getString(R.string.pf_gestures), activity.getString(R.string.pf_changes, g)) { activity.go("profg:$pkg") })
        form.addView(ui.row(activity.getString(R.string.pf_delete)) {
            // The confirm dialog shows the app name, and ProfileDeleteAction performs the delete
            // for this package.
            ui.confirm(activity.getString(R.string.pf_delete), activity.appName(pkg), activity.getString(R.string.fsrx_delete),
                ProfileDeleteAction(pkg, this))
        })
        return scroll
    }

    private fun profileGestures(pkg: String): View {
        val page = ui.page(); val scroll = page.first; val form = page.second
        form.addView(ui.note(activity.getString(R.string.pf_g_hint, activity.appName(pkg))))
        val names = activity.names()
        val g = prof(pkg).optJSONObject("gestures") ?: JSONObject()
        for (name in names) {
            // A name that is absent, or whose value is not an array, shows "general". An empty
            // array shows "nothing". Otherwise every action's label is joined with the list
            // separator, so two actions become "first, second".
            val current = when {
                !g.has(name) -> activity.getString(R.string.pf_general)
                else -> {
                    val arr = g.optJSONArray(name)
                    if (arr == null) activity.getString(R.string.pf_general)
                    else if (arr.length() == 0) activity.getString(R.string.pf_g_nothing)
                    else (0 until arr.length()).joinToString(activity.getString(R.string.sep_list)) { activity.actionLabel(arr.getJSONObject(it)) }
                }
            }
            form.addView(ui.row(activity.gestureLabel(name), current) {
                // The dialog opens with no preselection (-1) and offers general, nothing or pick.
                // GestureChoice gets the package and the gesture name.
                ui.choose(activity.gestureLabel(name), listOf(activity.getString(R.string.pf_general), activity.getString(R.string.pf_g_nothing), activity.getString(R.string.pf_g_pick)), -1,
                    GestureChoice(this, pkg, name))
            })
        }
        return scroll
    }

    private fun profiles(): View {
        val page = ui.page(); val scroll = page.first; val form = page.second
        form.addView(ui.note(activity.getString(R.string.pf_hint)))
        form.addView(ui.row(activity.getString(R.string.pf_add)) { activity.pickApp(ProfileOpen(this)) })
        // Asks the core for the packages that have profiles. Blank pieces are dropped, so an empty
        // reply gives no rows.
        val pkgs = (Core.call(7) ?: "").split(*charArrayOf()).filter { it.isNotBlank() }
        if (pkgs.isEmpty()) form.addView(ui.note(activity.getString(R.string.pf_none)))
        // Sorting on the lowercased name makes the order case-insensitive.
        for (pkg in pkgs.sortedBy { activity.appName(it).lowercase() }) {
            val p = prof(pkg)
            // Counts the changes by adding setting keys to gesture keys, so two settings and one
            // gesture show 3.
            val n = (p.optJSONObject("settings")?.length() ?: 0) + (p.optJSONObject("gestures")?.length() ?: 0)
            form.addView(ui.row(activity.appName(pkg), activity.getString(R.string.pf_changes, n)) { activity.go("prof:$pkg") })
        }
        return scroll
    }

    // ---- Pronunciation: punctuation + number announcement, with a live test ----
    private fun pronunciation(): View {
        val page = ui.page(); val scroll = page.first; val form = page.second

        val punVals = arrayOf("none", "some", "most", "all")
        val punct = intArrayOf(R.string.rd_punct_none, R.string.rd_punct_some, R.string.rd_punct_most, R.string.rd_punct_all)
        // punVals[i] is stored for label punct[i]. A missing or unknown value shows as the first
        // entry.
        val punCur = punVals.indexOf(Core.get("punctuation")).let { if (it < 0) 0 else it }
        form.addView(ui.row(activity.getString(R.string.pr_punct), activity.getString(punct[punCur])) {
            // PunctuationChoice receives punVals to turn the chosen index into the stored word.
            ui.choose(activity.getString(R.string.pr_punct), punct.map { activity.getString(it) }, punCur, PunctuationChoice(punVals, this))
        })

        val numVals = arrayOf("auto", "digits", "smart")
        val nums = intArrayOf(R.string.num_auto, R.string.num_digits, R.string.num_smart)
        // A missing or unknown value falls back to auto at index 0.
        val cur = numVals.indexOf(Core.get("numbers")).let { if (it < 0) 0 else it }
        form.addView(ui.row(activity.getString(R.string.pr_numbers), activity.getString(nums[cur])) {
            ui.choose(activity.getString(R.string.pr_numbers), nums.map { activity.getString(it) }, cur, NumbersChoice(numVals, this))
        })
        form.addView(ui.switch(activity.getString(R.string.pr_emoji), Core.flag("")) { Core.set("", if (it) "1" else "0") })
        form.addView(ui.switch(activity.getString(R.string.rd_read_scroll), Core.flag("read_scroll"), ReadScroll))
            // Reading options: each a plain on/off.
            for ((key, labelRes) in listOf(
                "wrap_hint" to R.string.set_wrap_hint,
                "nav_wrap" to R.string.set_nav_wrap,
                "detailed_focus" to R.string.set_detailed_focus,
                "fast_list_read" to R.string.set_fast_list_read
            )) {
                // Each switch writes "1" or "0" under its own key the moment it is toggled.
                form.addView(ui.switch(activity.getString(labelRes), Core.flag(key)) { Core.set(key, if (it) "1" else "0") })
            }
            form.addView(ui.switch(activity.getString(R.string.set_smart_names), Core.flag("smart_names"), SmartNames))
            form.addView(ui.switch(activity.getString(R.string.set_ai_screen_summary), Core.flag("ai_screen_summary"), AiScreenSummary))
            form.addView(ui.note(activity.getString(R.string.set_ai_screen_summary_hint)))
            form.addView(ui.switch(activity.getString(R.string.set_ai_describe), Core.flag("ai_describe_image"), AiDescribeImage))
            form.addView(ui.note(activity.getString(R.string.set_ai_describe_hint)))
            form.addView(ui.switch(activity.getString(R.string.set_ai_translate), Core.flag("ai_translate"), AiTranslate))
            form.addView(ui.note(activity.getString(R.string.set_ai_translate_hint)))
            form.addView(ui.switch(activity.getString(R.string.c22_split_words), Core.flag("split_words"), SplitWords))
            form.addView(ui.switch(activity.getString(R.string.c22_short_links), Core.flag("short_links"), ShortLinks))
            // The rule count comes from a fresh dict() call at build time.
            form.addView(ui.row(activity.getString(R.string.pr_dict), activity.getString(R.string.pr_dict_sub, dict().length())) { activity.go("dict") })
        form.addView(ui.row(activity.getString(R.string.pr_test)) { test() })
        form.addView(ui.note(activity.getString(R.string.pr_hint)))
        return scroll
    }

    // ---- Reading controls: which granularities are offered ----
    private fun readingControls(): View {
        val page = ui.page(); val scroll = page.first; val form = page.second
        form.addView(ui.note(activity.getString(R.string.rc_hint)))
        // Holds comma-separated granularity indices. Pieces that are not numbers are skipped, so
        // "3, 5,x" gives {3, 5}.
        val disabled = Core.get("rc_disabled").split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
        // Starts at 1, so DEFAULT at index 0 never gets a switch and cannot be disabled here.
        for (i in 1 until G_LABELS.size) {
            form.addView(ui.switch(activity.getString(G_LABELS[i]), i !in disabled) { checked ->
                val nd = Core.get("rc_disabled").split(',').mapNotNull { it.trim().toIntOrNull() }.toMutableSet()
                // The toggle handler reads the setting again instead of using the disabled set
                // captured at build, so several toggles without a rebuild do not undo each other.
                if (checked) nd.remove(i) else nd.add(i)
                // The mutable set keeps insertion order, so a newly disabled index is appended to
                // the end of the stored list.
                Core.set("rc_disabled", nd.joinToString(","))
            })
        }
        return scroll
    }

    /**
     * Sends the whole array as text, replacing the stored rules, and returns the core's reply.
     */
    fun saveDict(list: JSONArray) = Core.call(3, 0L, 0, list.toString())

    /**
     * A shorthand for a formatted resource string.
     */
    fun s(id: Int, vararg args: Any?): String = activity.getString(id, *args)

    private fun test() {
        ui.input(activity.getString(R.string.pr_test), "") { raw ->
            if (raw.isBlank()) return@input
            // If the core gives no reply, the raw text is shown back unchanged.
            val spoken = Core.call(4, 0L, 0, raw) ?: raw
            ui.info(activity.getString(R.string.pr_test), activity.getString(R.string.pr_test_result, spoken))
        }
    }

    /**
     * Produces pattern-to-action pairs with both parts trimmed. Entries without a non-blank action
     * are dropped, and a repeated pattern keeps its last action, because toMap keeps the later
     * value. A mutable copy is returned so callers can change it.
     */
    fun vkMap(): MutableMap<String, String> = Core.get("vk_map").split(*charArrayOf()).mapNotNull {
        val p = it.split(*charArrayOf(), limit = 2); if (p.size == 2 && p[1].isNotBlank()) p[0].trim() to p[1].trim() else null
    }.toMap().toMutableMap()

    // Reading and writing documents picked in the files app.
    fun read(uri: Uri): String? = try {
        // Reads the whole document into memory and decodes it with the platform default charset. A
        // null stream or any exception yields null, and every null result triggers the failure
        // toast.
        activity.contentResolver.openInputStream(uri)?.use { String(it.readBytes()) }
    } catch (_: Throwable) {
        null
    }.also { if (it == null) activity.toast(activity.getString(R.string.io_failed)) }

    fun write(uri: Uri, text: String) {
        val ok = try {
            // ok is true only if the stream opened and the write finished. A null stream or any
            // exception counts as a failure, and a toast reports either outcome.
            activity.contentResolver.openOutputStream(uri, "")?.use { it.write(text.toByteArray()) } != null
        } catch (_: Throwable) {
            false
        }
        activity.toast(activity.getString(if (ok) R.string.io_saved else R.string.io_failed))
    }

    /**
     * Exact keys are matched first, then the profile prefixes. "profg:" does not start with
     * "prof:", so the two prefixes never overlap. An unrecognised key gives null.
     */
    fun view(screen: String): View? = when (screen) {
        DICT -> dictionary()
        LABELS -> labels()
        PRON -> pronunciation()
        RC -> readingControls()
        PROFILES -> profiles()
        NOTIF -> notifications()
        NOTIF_H -> notifHistory()
        EXTRAS -> extras()
        MAGIC_OS -> magicOs()
        else -> when {
            screen.startsWith(PROF) -> profile(screen.removePrefix(PROF))
            screen.startsWith(PROFG) -> profileGestures(screen.removePrefix(PROFG))
            else -> null
        }
    }

    /**
     * Follows the same key scheme as view(). A profile page is titled with its app's name.
     */
    fun title(screen: String): String? = when (screen) {
        DICT -> activity.getString(R.string.pr_dict)
        LABELS -> activity.getString(R.string.lb_title)
        PRON -> activity.getString(R.string.pr_title)
        RC -> activity.getString(R.string.rc_title)
        PROFILES -> activity.getString(R.string.pf_title)
        NOTIF -> activity.getString(R.string.nt_title)
        NOTIF_H -> activity.getString(R.string.nt_history)
        EXTRAS -> activity.getString(R.string.c22_title)
        MAGIC_OS -> activity.getString(R.string.c23_title)
        else -> when {
            screen.startsWith(PROF) -> activity.appName(screen.removePrefix(PROF))
            screen.startsWith(PROFG) -> activity.getString(R.string.pf_gestures)
            else -> null
        }
    }

    /**
     * Screen keys used by view(), title() and the activity.go() calls in this class.
     */
    companion object {
        const val DICT = "dict"

        const val RC = "rc"
        const val PROFILES = "profiles"
        /**
         * Followed directly by a package name.
         */
        const val PROF = "prof:"
        const val PROFG = "profg:"
        const val NOTIF = "notif"
        const val NOTIF_H = "notif_h"
        const val LABELS = "labels"
        const val PRON = "pron"
        const val EXTRAS = "x22"

        const val MAGIC_OS = "x23"

        // Reading-mode granularity names, with their labels.

        val G_NAMES = arrayOf(
            "DEFAULT", "HEADING", "CONTROL", "WORD", "CHAR", "LINE", "PARAGRAPH",
            "LINK", "BUTTON", "LIST", "TABLE", "ROW", "COLUMN", "LANDMARK", "RATE", "PUNCTUATION"
        )
        /**
         * Label i names G_NAMES[i], and both arrays hold 16 entries. The indices stored in
         * rc_disabled refer to these positions.
         */
        val G_LABELS = intArrayOf(
            R.string.rd_gran_default, R.string.rd_gran_heading, R.string.rd_gran_control, R.string.rd_gran_word,
            R.string.rd_gran_char, R.string.rd_gran_line, R.string.rd_gran_para, R.string.rd_gran_link, R.string.rd_gran_button,
            R.string.rd_gran_list, R.string.rd_gran_table, R.string.rd_gran_row, R.string.rd_gran_col, R.string.rd_gran_landmark,
            R.string.rd_gran_rate, R.string.rd_gran_punct
        )
        /**
         * Covers indices 1 to 13, HEADING through LANDMARK, and leaves out DEFAULT, RATE and
         * PUNCTUATION.
         */
        val NAV_TARGETS = 1..13
    }
}
