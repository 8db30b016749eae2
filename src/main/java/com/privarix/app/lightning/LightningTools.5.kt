package com.privarix.app.lightning

import android.content.Context
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.interop.ReaderLink
import com.privarix.app.lightning.Lt.fail
import com.privarix.app.lightning.Lt.ok
import com.privarix.app.service.GestureAccessibilityService
import com.privarix.app.system.NameMatch
import com.privarix.app.system.SystemActions
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LightningTools(private val context: Context) {

    // ---------------- system tools ----------------

    @Volatile
    private var lastPkg: String? = null
    // When lastPkg was last set by opening an app.
    @Volatile
    private var lastPkgAt = 0L

    private suspend fun openApp(query: String): JsonObject {
        if (query.isBlank()) return fail("no app name")
        val apps = withContext(Dispatchers.IO) { LtApps.index(context) }
        val m = LtApps.match(query, apps)
        var e = m.item
        // An unresolved query with two or more close matches fails naming the first two, rather
        // than guessing between them.
        if (e == null && m.ambiguous.size >= 2)
            return fail(s(R.string.lt_ui_ambiguous, m.ambiguous[0].name, m.ambiguous[1].name))
        // A query that equals a package name, ignoring case, still opens the app when no label
        // matched.
        if (e == null) e = apps.firstOrNull { it.pkg.equals(query, true) }
        if (e == null) {
            val words = LtApps.stripWords(query)
            // Up to three nearest labels are offered as suggestions; the list may be empty.
            var candidates = LtUiMatch.top(words, apps, 3) { x -> x.name }
            val hit = candidates.joinToString(sep()) { x -> x.name }
            return fail(s(R.string.lt_app_not_found, query,
                    hit)).apply {
                addProperty("hint", "Call list_apps to see the exact names, then open_app with one of them.")
            }
        }
        // Launch from the accessibility service when it is running, else from our own context.
        val ctx: Context = GestureAccessibilityService.instance ?: context
        val intent = LtApps.intent(ctx, e)
                ?: return fail(s(R.string.lt_app_not_found, query, e.name))
        // Signature of the screen before opening, so the wait can return as soon as it changes.
        val before = try {
            // The signature is taken before startActivity so a screen change caused by the launch
            // is never missed by the wait.
            val signature = LtScreen.signature()
            withContext(Dispatchers.Main) { ctx.startActivity(intent) }
            signature
        }
        catch (ex: Exception) { return fail(s(R.string.lt_app_not_found, query, e.name)) }
        try {
            // A null package is recorded as the settings package, so lastPkg is always non-null
            // after a successful launch and lastPkgAt marks when it was set.
            lastPkg = e.pkg ?: "com.android.settings"
            lastPkgAt = SystemClock.uptimeMillis()
            // wait at most 3 s for the screen to change
            LtScreen.waitChange(before, 3000L)
        }
        catch (ex: Exception) { return fail(s(R.string.lt_app_not_found, query, e.name)) }
        return try {
            ok(s(R.string.lt_opened, e.name)).apply {
                // The reply includes the new screen text, limited by the 4000 argument, so the
                // caller can act without a second read.
                addProperty("screen_now", LtScreen.text(4000))
            }
        }
        catch (ex: Exception) { fail(s(R.string.lt_app_not_found, query, e.name)) }
    }

    /** Readable name of an option: its label, followed by its app's label in parentheses
     *  when that adds something; the app's label alone when it already covers the label. */
    private fun optionName(t: NameMatch.Target): String = when {
        t.appLabel.isBlank() -> t.label
        // A label contained in the app label, ignoring case, would repeat itself in parentheses,
        // so the app label alone is used.
        t.appLabel.equals(t.label, true) || t.appLabel.contains(t.label, true) -> t.appLabel
        else -> "${t.label} (${t.appLabel})"
    }

    // ---------------- UI press (shared) ----------------

    internal suspend fun press(s: GestureAccessibilityService, el: UiEl, long: Boolean): Any? {
        val done = s(if (long) R.string.lt_long_pressed else R.string.lt_tapped, el.label)
        // Press the element or its clickable ancestor; report ok only when the
        // action really dispatched.
        val click = clickableOf(el.node) ?: el.node
        // The target is brought on screen first, because clicking an off-screen node may not
        // dispatch.
        bringOnScreen(click)
        // An exception from performAction counts as not dispatched, so the text-based fallback
        // still runs.
        if (try { click.performAction(if (long) AccessibilityNodeInfo.ACTION_LONG_CLICK else AccessibilityNodeInfo.ACTION_CLICK) } catch (ex: Exception) { false })
            return ok(done)
        // Fallback: a UI interaction that finds the element by its text.
        val act = com.privarix.app.data.model.GestureAction(
                com.privarix.app.data.model.ActionType.UI_INTERACTION, el.label, null, null, null, null, null,
                if (long) "LONG_CLICK" else "CLICK", "TEXT", null, 1500, null, null)
        return run(act, done)
    }

    // ---------------- screen reader toggle ----------------

    private suspend fun reader(target: String, mode: String): Any? {
        val key = target.lowercase()
        val svc = readerTarget(key, mode(mode))
                ?: return fail(s(when {
                    target == "talkback" -> R.string.lt_no_talkback
                    target == "fmsr" -> R.string.lt_no_fmsr
                    mode(mode) == "OFF" -> R.string.lt_no_reader_on
                    else -> R.string.lt_no_reader
                }))
        return toggleService(svc, mode)
    }

    /** The reader to act on, by key. fmsr/talkback match by package/component; any other key picks
     *  one by mode — ON → FMSR first, else TalkBack, else any screen reader;
     *  otherwise → only a reader that is currently on (prefer FMSR, then TalkBack). */
    private fun readerTarget(key: String, mode: String): SystemActions.A11yService? {
        val svcs = services()
        val tb = svcs.firstOrNull { it.component.contains("talkback", true) }
        val fmsr = svcs.firstOrNull { it.component.startsWith("${ReaderLink.READER_PKG}/") }
        if (key == "talkback") return tb
        if (key == "fmsr") return fmsr
        // Mode ON may pick a reader that is off, since it is about to be turned on; any other mode
        // considers only readers already enabled.
        return if (mode == "ON") (fmsr ?: tb ?: svcs.firstOrNull { isScreenReader(it.component) })
        else {
            val running = svcs.filter { isEnabled(it.component) && isScreenReader(it.component) }
            // Preference among running readers is FMSR, then TalkBack, then the first other one;
            // null when none is running.
            running.firstOrNull { it == fmsr } ?: running.firstOrNull { it == tb } ?: running.firstOrNull()
        }
    }

    // ---------------- rules ----------------

    private suspend fun rules() = withContext(Dispatchers.IO) {
        (context.applicationContext as? PrivaRixApp)?.ruleRepository?.getAll() ?: emptyList()
    }

}
