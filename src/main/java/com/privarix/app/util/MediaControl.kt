package com.privarix.app.util

import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.privarix.app.R
import com.privarix.app.service.GestureAccessibilityService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object MediaControl {

    enum class Cmd(val key: Int) {
        TOGGLE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
        PLAY(KeyEvent.KEYCODE_MEDIA_PLAY),
        PAUSE(KeyEvent.KEYCODE_MEDIA_PAUSE),
        NEXT(KeyEvent.KEYCODE_MEDIA_NEXT),
        PREV(KeyEvent.KEYCODE_MEDIA_PREVIOUS),
        FWD(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
        BACK(KeyEvent.KEYCODE_MEDIA_REWIND)
    }

    /** Bilingual play/pause label matcher (single shared vocabulary). */
    private val PLAY_WORDS =
        Regex("""^(play|pause|تشغيل|إيقاف مؤقت|ايقاف مؤقت|إيقاف|ايقاف)\b|play video|pause video|تشغيل الفيديو|إيقاف الفيديو""")

    fun parse(t0: String): Cmd? {
        // Diacritics and tatweel are stripped and letter variants folded so the patterns below can
        // be written in one plain spelling.
        val t = t0.lowercase()
            .replace(Regex("[\u064B-\u0652\u0640]"), "")
            .replace(Regex("[أإآ]"), "ا")
            .replace('ة', 'ه').replace('ى', 'ي')
        // Mentions of video, song, music and the like are required before stop or play words
        // count, so everyday sentences do not trigger playback.
        val mediaWords = t.contains(Regex(
            "الفيديو|فيديو|المقطع|مقطع|الاغنيه|اغنيه|الصوت|يوتيوب|الموسيقي|البودكاست"
                    + "|video|song|music|track|youtube|media|podcast"))
        return when {
            // The order of the branches matters: a seek phrase is tested before next/previous, and
            // PAUSE before PLAY, so a phrase holding words from several groups resolves to the
            // earlier one.
            t.contains(Regex("""(قدم|قدّم|تقدم|اسبق|سرع).{0,12}(10|عشر)|forward|skip ahead|ahead 10"""))
                -> Cmd.FWD
            t.contains(Regex("""(رجع|ارجع|رجّع).{0,12}(10|عشر)|rewind|back 10|go back 10"""))
                -> Cmd.BACK
            // Short phrases under 25 characters are accepted without a media word, since a bare
            // "next" is most likely meant for the player.
            t.contains(Regex("(التالي|اللي بعده|بعده|next)")) &&
                (mediaWords || t.contains("شغل") || t.length < 25) -> Cmd.NEXT
            t.contains(Regex("(السابق|اللي قبله|previous)")) &&
                (mediaWords || t.length < 25) -> Cmd.PREV
            mediaWords && t.contains(Regex("وقف|وقّف|اوقف|بوز|ايقاف|سكر|pause|stop")) -> Cmd.PAUSE
            mediaWords && t.contains(Regex("شغل|كمل|كمّل|استئناف|ابدا|resume|play|continue")) -> Cmd.PLAY
            else -> null
        }
    }

    fun label(c: Context, cmd: Cmd): String = c.getString(when (cmd) {
        Cmd.TOGGLE -> R.string.a_media_toggle
        Cmd.PLAY -> R.string.a_media_play
        Cmd.PAUSE -> R.string.a_media_pause
        Cmd.NEXT -> R.string.a_media_next
        Cmd.PREV -> R.string.a_media_prev
        Cmd.FWD -> R.string.a_media_fwd
        Cmd.BACK -> R.string.a_media_back
    })

    /** Seeks the first session that reports a playback state by [deltaMs]; false when none could be sought. */
    private fun seekSession(context: Context, deltaMs: Long): Boolean = try {
        // Any failure here, including a refused session query, ends in false so the caller can
        // fall back to a media key.
        val controllers = context.getSystemService(MediaSessionManager::class.java)!!
            .getActiveSessions(ComponentName(context, GestureAccessibilityService::class.java))
        // The player used is the first session reporting a playback state.
        controllers.firstOrNull { it.playbackState != null }
            ?.playbackState?.takeIf { it.position >= 0 }?.let { st ->
                val pos = if (st.state != PlaybackState.STATE_PLAYING) st.position
                    else st.position + ((SystemClock.elapsedRealtime() - st.lastPositionUpdateTime) * st.playbackSpeed).toLong()
                controllers.firstOrNull { it.playbackState != null }!!
                    .transportControls.seekTo((pos + deltaMs).coerceAtLeast(0L))
                true
            } ?: false
    } catch (_: Throwable) { false }

    /**
     * Last-resort: tap the player's own play/pause button via the
     * accessibility tree, searching the application windows first
     * (active one first) and the active window's root otherwise.
     */
    suspend fun tapPlayPause(assumePlaying: Boolean): Boolean {
        val svc = GestureAccessibilityService.instance ?: return false
        // Two passes: the first may open the player's controls by tapping its container, and the
        // second searches the tree again after the wait.
        repeat(2) { attempt ->
            val roots = try { appRoots(svc.windows) } catch (_: Exception) { emptyList() }
                .ifEmpty { listOfNotNull(svc.rootInActiveWindow) }
            // 1) Direct label match in the app's own windows.
            for (p in roots) find(p)?.let { if (it.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true }
            // 2) On the first pass, tap the player container and search again after a short wait.
            if (attempt == 0) {
                roots.firstNotNullOfOrNull { p -> findPlayer(p) }?.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                // Gives the player time to show its controls before the second search.
                delay(350)
            }
        }
        return false
    }

    /** Roots of the application windows, active ones first. */
    fun appRoots(ws: List<AccessibilityWindowInfo>): List<AccessibilityNodeInfo> {
        val isApp = ws.map { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
        val active = ws.map { it.isActive }
        // Windows whose root cannot be read are dropped, not fatal.
        return appWindowOrder(isApp, active).mapNotNull { i ->
            try { ws[i].root } catch (_: Exception) { null }
        }
    }

    /** Indices of the application windows: active ones first, then the rest, each in list order. */
    fun appWindowOrder(isApp: List<Boolean>, active: List<Boolean>): List<Int> {
        // Both lists must be the same length. Example: isApp [T,F,T,T] and active [F,F,T,F] give
        // [2,0,3].
        val apps = isApp.indices.filter { isApp[it] }
        return apps.filter { active[it] } + apps.filter { !active[it] }
    }

    // Bounded DFS for the expand fallback: the clickable player container
    // (id contains "player"), checked before its children.
    private fun findPlayer(n: AccessibilityNodeInfo, depth: Int = 0): AccessibilityNodeInfo? {
        if (depth > 40) return null      // depth cap
        // A parent is returned before its children, so the outermost matching container wins.
        if (n.viewIdResourceName?.contains("player", ignoreCase = true) == true && n.isClickable) return n
        for (i in 0 until n.childCount) n.getChild(i)?.let { c -> findPlayer(c, depth + 1)?.let { return it } }
        return null
    }

    // Bounded DFS for a clickable or enabled node whose description (or text)
    // is a play/pause label.
    private fun find(n: AccessibilityNodeInfo, depth: Int = 0): AccessibilityNodeInfo? {
        if (depth > 40) return null
        // The description takes precedence over the visible text when both are set.
        val d = (n.contentDescription ?: n.text ?: "").toString()
        // Being enabled is enough, because some players expose the button through a non-clickable
        // node.
        if (d.isNotBlank() && isPlayPause(d) && (n.isClickable || n.isEnabled)) return n
        for (i in 0 until n.childCount) n.getChild(i)?.let { find(it, depth + 1)?.let { f -> return f } }
        return null
    }

    /** Whether a control's label matches the play/pause vocabulary. */
    fun isPlayPause(label: String): Boolean = PLAY_WORDS.containsMatchIn(label.trim().lowercase())

    /**
     * Runs on Main, and each delay suspends rather than blocks.
     */
    suspend fun run(context: Context, cmd: Cmd): Boolean = withContext(Dispatchers.Main) {
        val am = context.getSystemService(AudioManager::class.java)!!
        // Captured before any key is sent, so later checks compare against the state before this
        // command.
        val wasPlaying = am.isMusicActive
        when {
            cmd == Cmd.FWD || cmd == Cmd.BACK -> {
                if (!seekSession(context, if (cmd == Cmd.FWD) 10_000L else -10_000L)) {
                    key(context, cmd.key)   // no controllable session: best-effort key
                }
                // Seeks always report success, even when only the fallback key was sent.
                true
            }
            !wasPlaying && (cmd == Cmd.PLAY || cmd == Cmd.TOGGLE) -> {
                // Nothing playing: press PLAY, then tap the player if music did not start.
                key(context, Cmd.PLAY.key)
                // Allows playback to start before checking whether the key took effect.
                delay(400)
                if (am.isMusicActive) true else tapPlayPause(assumePlaying = true)
            }
            else -> {
                // PAUSE with no music reported active: tap the on-screen play/pause control.
                if (cmd == Cmd.PAUSE && !wasPlaying) {
                    tapPlayPause(assumePlaying = false)
                    // Reports success whatever the tap returned.
                    return@withContext true
                }
                // PAUSE while playing falls through and keys below; TOGGLE here means playing, so it pauses.

                key(context, if (cmd == Cmd.TOGGLE) Cmd.PAUSE.key else cmd.key)
                if (cmd == Cmd.PAUSE || cmd == Cmd.TOGGLE) {
                    // Same settling wait as for PLAY before checking whether audio stopped.
                    delay(400)
                    // Music still active after the pause key while it was playing: tap the control once.
                    if (am.isMusicActive && wasPlaying) tapPlayPause(assumePlaying = false) else true
                } else true
            }
        }
    }

    private fun key(context: Context, code: Int) {
        val am = context.getSystemService(AudioManager::class.java)!!
        val now = SystemClock.uptimeMillis()
        // Both events share one down time, and the up event is stamped 20 ms later to form a
        // single press.
        am.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        am.dispatchMediaKeyEvent(KeyEvent(now, now + 20, KeyEvent.ACTION_UP, code, 0))
    }
}
