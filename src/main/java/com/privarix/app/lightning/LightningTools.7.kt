package com.privarix.app.lightning

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.system.AppUninstall
import com.privarix.app.system.NameMatch
import com.privarix.app.util.YouTubePlay
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LightningTools(private val c: Context) {

    @Volatile private var pending: Pending? = null
    /** Packages we showed an uninstall prompt for, with the time of the prompt. */
    private val prompted = ConcurrentHashMap<String, Long>()
    /** Packages whose prompt the user confirmed within two minutes, with the time of the approval. */
    private val approved = ConcurrentHashMap<String, Long>()

    /** Resolve which app the model means — `package` wins outright, else fuzzy by name.
     *  Shared by [confirmPrompt] and [approve] so both make the same call. */
    private suspend fun uninstallTarget(call: LtCall): AppPick {
        val packageId = call.str("package")
        // An explicit package takes precedence over app_name, even when both are given.
        if (packageId.isNotBlank()) {
            val check = AppUninstall.check(c, packageId)
            return if (check == null) AppPick.Missing else AppPick.One(check)
        }
        val wanted = call.str("app_name")
        if (wanted.isBlank()) return AppPick.None("")
        val targets = appTargets()
        return when (val hit = NameMatch.pick(wanted, targets, LtLocal::uninstallTargetPicker, 74)) {
            is NameMatch.Pick.One -> {
                val check = AppUninstall.check(c, hit.target.pkg)
                if (check == null) AppPick.Missing else AppPick.One(check)
            }
            is NameMatch.Pick.Many -> AppPick.Many(hit.options)
            NameMatch.Pick.None -> {
                // When no label matches, the raw text is tried as a package id before suggesting
                // the three closest labels.
                val check = AppUninstall.check(c, wanted) // bare package id from the user
                if (check != null) AppPick.One(check)
                else AppPick.None(LtLocal.top(wanted, targets, 3) { it.label }.joinToString(separator = sep()) { it.label })
            }
        }
    }

    private suspend fun volume(call: LtCall): Any {
        // Unknown or blank stream names fall back to MEDIA rather than failing.
        val stream = call.str("stream").uppercase().ifBlank { "MEDIA" }
            .let { if (it in setOf("RING", "MEDIA", "ALARM", "NOTIFICATION", "CALL")) it else "MEDIA" }
        val explicit = call.int("level")
        val level = explicit ?: run {
            val audio = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val androidStream = when (stream) {
                "RING" -> AudioManager.STREAM_RING
                "ALARM" -> AudioManager.STREAM_ALARM
                "NOTIFICATION" -> AudioManager.STREAM_NOTIFICATION
                "CALL" -> AudioManager.STREAM_VOICE_CALL
                else -> AudioManager.STREAM_MUSIC
            }
            // Floored at 1 so the percentage division below cannot divide by zero.
            val max = audio.getStreamMaxVolume(androidStream).coerceAtLeast(1)
            // Without an explicit level, the current volume moves 20 points; e.g. 7 of max 15 is
            // 46%, so "down" gives 26 and anything else gives 66.
            val step = if (call.str("change") == "down") -20 else 20
            (audio.getStreamVolume(androidStream) * 100 / max + step).coerceIn(0, 100)
        }
        // The level is clamped again because an explicit level is taken from the call as given and
        // may lie outside 0..100.
        return run(GestureAction(ActionType.SOUND_VOLUME, volumePercent = level.coerceIn(0, 100), streamType = stream), s(R.string.lt_level_set, s(R.string.lt_n_volume), level.coerceIn(0, 100)))
    }

    /** Runs a web search off the main thread and returns title, snippet and url of each hit. */
    private suspend fun webSearch(query: String): Any {
        if (query.isBlank()) return Lt.fail("Empty query.")
        // Any exception from the search becomes a failure result naming only the exception class,
        // so no message text reaches the reply.
        val hits = try { withContext(Dispatchers.IO) { LtWebSearch.search(query) } }
        catch (e: Exception) { return Lt.fail("Search failed: ${e.javaClass.simpleName}") }
        if (hits.isEmpty()) return Lt.fail("No results.")
        val data = JsonArray()
        for (hit in hits) data.add(JsonObject().apply {
            addProperty("title", hit.title); addProperty("snippet", hit.snippet); addProperty("url", hit.url)
        })
        return Lt.ok("${hits.size} results", data)
    }

    private suspend fun youtube(query: String, videoUrl: String): Any {
        val play = YouTubePlay.play(c, query, videoUrl)
        return if (play.ok) Lt.ok(play.message) else Lt.fail(play.message)
    }

    /** A short reply ("the first one") for a pending "which one?". Null when nothing is
     *  pending (or it has gone stale) or the reply names nothing on the list. */
    fun answerWhich(text: String): LtCall? {
        val held = pending ?: return null
        // The pending question is cleared before any check, so a stale or unmatched reply still
        // ends it; the user must ask again.
        pending = null
        // Same 120-second limit as the uninstall approval window.
        if (SystemClock.uptimeMillis() - held.at > 120_000L) return null
        val hit = NameMatch.choose(text, held.options, LtLocal::answerWhichTarget) ?: return null
        // Copied so the added app_name and package do not change the call held in the discarded
        // pending entry.
        val args = held.call.args.deepCopy()
        // A pending uninstall choice becomes a new uninstall call carrying the picked package, so
        // uninstallTarget resolves it directly instead of fuzzy-matching again.
        return if (held.call.name == "uninstall_app") {
            args.addProperty("app_name", hit.appLabel.ifBlank { hit.label })
            args.addProperty("package", hit.pkg)
            LtCall("uninstall_app", args)
        } else {
            val serviceArgs = JsonObject()
            serviceArgs.addProperty("name", hit.label)
            // `state` is the *action* — keep it (a Named screen_reader ON must stay ON)
            serviceArgs.addProperty("state", held.call.str("state").ifBlank { "toggle" })
            serviceArgs.addProperty("component", hit.id)
            LtCall("set_a11y_service", serviceArgs)
        }
    }

    /**
     * The user just confirmed the uninstall prompt, so permit the uninstall to run — but
     * only the uninstall we actually *prompted for*, re-checked right now, and only when the
     * prompt is less than two minutes old.
     */
    suspend fun approve(call: LtCall) {
        if (call.name != "uninstall_app") return
        val check = (uninstallTarget(call) as? AppPick.One)?.check ?: return
        // remove() makes each prompt good for one approval only; a second confirmation for the
        // same package finds nothing and approves nothing.
        val promptedAt = prompted.remove(check.pkg) ?: return // we never asked about this app
        // uptimeMillis does not count deep sleep, so the two-minute window is measured in awake
        // time, not wall-clock time.
        if (SystemClock.uptimeMillis() - promptedAt < 120_000L) {
            approved[check.pkg] = SystemClock.uptimeMillis()
        }
    }

    /** Drop a pending "which one?". */
    fun clearWhich() { pending = null }

    /**
     * The question to read aloud before a call, an SMS, an uninstall or turning off a
     * running screen reader. Null = no question needed.
     */
    suspend fun confirmPrompt(call: LtCall): String? = when (call.name) {
        "send_sms" -> resolve(call.str("contact"))?.let { s(R.string.lt_confirm_sms, it.name, call.str("message")) }
        "call_contact" -> resolve(call.str("contact"))?.let { s(R.string.lt_confirm_call, it.name) }
        "set_a11y_service", "named", "set_screen_reader" -> {
            val state = mode(call.str("state"))
            val target = when (call.name) {
                "set_screen_reader" -> readerTarget(call.str("reader"), state)
                "set_a11y_service" -> serviceByComponent(call.str("component")) ?: serviceByName(call.str("name"), kindArg(call))?.second
                else -> serviceByName(call.str("name"))?.second
            }
            // Only turning off, or toggling, an enabled screen reader asks first; turning one on,
            // or turning off any other service, runs without a question.
            if (target != null && state != "ON" && isEnabled(target.component) && isScreenReader(target.component))
                s(R.string.lt_confirm_reader_off, target.label) else null
        }
        // Only an app that may be uninstalled gets a prompt: its warning plus the question.
        "uninstall_app" -> (uninstallTarget(call) as? AppPick.One)?.check?.takeIf { it.refusal == null }
            ?.also {
                // remember when we asked, so approve() can tell whether the answer came in time
                prompted[it.pkg] = SystemClock.uptimeMillis()
            }
            ?.let { listOf(it.warning, s(R.string.lt_confirm_uninstall, it.label)).joinToString(separator = " ") }
        else -> null
    }
}
