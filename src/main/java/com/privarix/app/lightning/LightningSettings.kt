/*
 * Turns one private SharedPreferences file into the typed settings of the lightning assistant, and
 * on construction copies stored flags into process-wide objects such as LtFair, LtReact, LtMemory,
 * LtUsage and LtMute. Most properties read with a default and write straight back, and numeric
 * setters clamp into a range before storing. API keys are stored encrypted: write cleans and
 * encrypts through AiSettings, read decrypts and memoizes in a companion map shared by every
 * instance, and KeyShare picks per-feature overrides or shared slots through the slots adapter. A
 * companion flag makes mute recovery, the start thread and the preference listener run on the
 * first construction in the process, and companion helpers fold legacy voice choices into the
 * current one.
 */
package com.privarix.app.lightning

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.bralavan.screenreader.service.ServiceUtils
import com.privarix.app.ai.AiSettings
import com.privarix.app.ai.KeyText
import com.privarix.app.lightning.live.LtFxPcm
import com.privarix.app.shortcuts.SrShortcuts
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * Cheap to construct again, since decrypted keys and the one-time startup work live in the
 * companion rather than in the instance.
 */
class LightningSettings(context: Context) {

    /**
     * The application context is kept instead of the caller's, so holding this object does not pin
     * an Activity.
     */
    val ctx: Context = context.applicationContext
    /**
     * Every property, key slot and memory snapshot below reads and writes this one file.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("fmd_lightning", Context.MODE_PRIVATE)

    // Key storage handed to KeyShare; values go through the encrypted read/write below.
    val slots: KeySlots = object : KeySlots {
        // get decrypts through read, and put goes through write, so a blank value removes the
        // slot. has only checks that the key exists, so a slot whose decrypt fails still counts as
        // present.
        override fun get(name: String): String? = read(name)
        override fun has(name: String): Boolean = prefs.contains(name)
        override fun put(name: String, value: String) = write(name, value)
        override fun remove(name: String) { prefs.edit().remove(name).apply() }
    }

    /**
     * The Hume cleanup scans every key, so the hume_dropped flag limits it to one run per install.
     * dropWhisperMode runs on every construction but writes nothing once its keys are gone.
     */
    init {
        if (!prefs.getBoolean("hume_dropped", false)) {
            dropHume()
            prefs.edit().putBoolean("hume_dropped", true).apply()
        }
        dropWhisperMode()
        if (!prefs.getBoolean("", false)) {
            prefs.edit().putBoolean("vc_continuous", false).putBoolean("", true).apply()
        }
        // Copies stored toggles into singletons so the code that plays effects can check them
        // without holding this object.
        LtUserIntent.storyFx = prefs.getBoolean("story_fx", true)
        LtRealSounds.load(ctx)
        // An Android player is installed only when none is set, so a player placed there earlier
        // is kept.
        if (LtRealSounds.player == null) LtRealSounds.player = LtRealSounds.Android(ctx)
        LtFair.gameSounds = prefs.getBoolean("game_sounds", true)
        if (!prefs.getBoolean("", false)) {
            prefs.edit().putBoolean("interactive_fx", true).putBoolean("", true)
                .putBoolean("game_sounds", true).putBoolean("", true).apply()
        }
        LtFair.gameSounds = prefs.getBoolean("game_sounds", true)
        LtReact.on = prefs.getBoolean("interactive_fx", true)
        // Hooking persist to saveMemory writes memory changes back to this file. Entries are
        // loaded only while the feature is on.
        LtMemory.on = prefs.getBoolean("personal_memory55", false)
        LtMemory.persist = { saveMemory() }
        if (LtMemory.on) loadMemory()
        // The effects log goes to filesDir and is set only if nothing assigned a file first.
        if (LtFxLog.file == null) LtFxLog.file = File(ctx.filesDir, "fx-log.txt")
        // The fallback posts a LightningDispatchRunnable carrying the cue to the main looper, so
        // callers on any thread reach the main thread. It is installed only when none exists.
        if (LtReact.fallback == null) {
            val app = ctx.applicationContext
            LtReact.fallback = { cue: String ->
                Handler(Looper.getMainLooper()).post(LightningDispatchRunnable(app, 0, cue))
            }
        }
        // The usage log switch and device label are copied here so LtUsage entries can include
        // them.
        LtUsage.on = prefs.getBoolean("usage_log", false)
        LtUsage.topic = ""
        LtUsage.device = Build.MODEL + "" + Build.VERSION.RELEASE + ""
        LtMute.keepBeep = prefs.getBoolean("", false)
        // First construction in the process only. The flag is set before the work, and a failure
        // in LtMute.recover is swallowed so the constructor still completes.
        if (!muteRecovered) {
            muteRecovered = true
            try { LtMute.recover(context.applicationContext) } catch (_: Exception) { }
            val app = context.applicationContext
            // Runs LightningStartRunnable on its own thread so startup work does not block the
            // caller.
            Thread(LightningStartRunnable(app, 0)).start()
            // Registered once and kept in the companion's cueListener, so it keeps firing after
            // this instance is gone. It forwards matching changes to LtMicCue with the application
            // context.
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key != "" || prefs.getString("", null) == "word") LtMicCue.onSettingsChanged(app)
            }
            prefs.registerOnSharedPreferenceChangeListener(listener)
            cueListener = listener
        }
    }

    // ── edition + voice ─────────────────────────────────────────────────────

    var edition: LtEdition
        get() = LtEdition.of(prefs.getString("edition", null))
        set(v) { prefs.edit().putString("edition", v.id).apply() }

    /**
     * Delegates to the voice getter, so it can also migrate and write back.
     */
    fun voiceEngine(): String = voice

    // Older installs stored the voice in separate local/cloud slots; fold them
    // into one choice and replace engines that no longer exist.
    var voice: String
        get() {
            // Uses voice_engine if stored, otherwise folds the legacy slots, then swaps out
            // removed engines and writes back only when the result differs. So only the first read
            // after an upgrade writes. Example: no voice_engine, edition LOCAL, voice_local
            // "espeak", voice_cloud "x". migrateVoice drops "espeak" and returns "x". If LtTts
            // knows no engine "x" and a Cartesia shared key exists, "cartesia" is stored and
            // returned.
            val stored = prefs.getString("voice_engine", null)
                ?: migrateVoice(edition,
                    prefs.getString("voice_local", null),
                    prefs.getString("voice_cloud", null))
            val migrated = replaceRemoved(stored,
                hasShared(KeyShare.KeyProvider.CARTESIA), hasShared(KeyShare.KeyProvider.GEMINI))
            if (migrated != prefs.getString("voice_engine", null))
                ServiceUtils.putStringPref(prefs, "voice_engine", migrated)
            return migrated
        }
        set(v) { ServiceUtils.putStringPref(prefs, "voice_engine", v) }

    val provider: LtProviders.Provider
        get() = LtProviders.Provider.of(prefs.getString("provider", null))
    fun setProvider(p: LtProviders.Provider) { prefs.edit().putString("provider", p.id).apply() }

    fun ttsModelOf(engine: String): String? = prefs.getString("" + engine, null)
    fun setTtsModelOf(engine: String, m: String) { prefs.edit().putString("" + engine, m).apply() }
    fun ttsSpeed(engine: String): Float = prefs.getFloat("" + engine, 1f)
    /**
     * Clamped to 0.5..2, so a request of 3f is stored as 2f.
     */
    fun setTtsSpeed(engine: String, v: Float) { prefs.edit().putFloat("" + engine, v.coerceIn(0.5f, 2f)).apply() }
    fun ttsVoice(engine: String, lang: String): String? = prefs.getString("" + engine + "_" + lang, null)
    /**
     * Voice ids are trimmed before storing, so pasted whitespace does not create a distinct id.
     */
    fun setTtsVoice(engine: String, lang: String, id: String) {
        prefs.edit().putString("" + engine + "_" + lang, id.trim()).apply()
    }
    fun liveTtsVoice(engine: String, lang: String): String? = prefs.getString("" + engine + "_" + lang, null)
    fun setLiveTtsVoice(engine: String, lang: String, id: String) {
        prefs.edit().putString("" + engine + "_" + lang, id.trim()).apply()
    }

    // ── per-language phone voice + chat style ───────────────────────────────
    fun phoneVoice(lang: String): String = prefs.getString("phone_voice_$lang", "") ?: ""
    /**
     * Stored as given, without trimming. The getter returns an empty string when the language has
     * no voice.
     */
    fun setPhoneVoice(lang: String, id: String) {
        prefs.edit().putString("phone_voice_$lang", id).apply()
    }

    // Chat style, kept per edition.
    fun style(ed: LtEdition = edition): String =
        prefs.getString("style_${ed.id}", "traditional") ?: "traditional"
    /**
     * Any id outside LtStyle.IDS is stored as "traditional". The getter does not validate, so only
     * values written here are guaranteed valid.
     */
    fun setStyle(ed: LtEdition, id: String) {
        prefs.edit().putString("style_${ed.id}",
            if (id !in LtStyle.IDS) "traditional" else id).apply()
    }

    /**
     * Clamped to 0.7..1.2 with a default of 1.0, so 1.5 is stored as 1.2.
     */
    var speed: Float
        get() = prefs.getFloat("speed", 1.0f)
        set(v) { prefs.edit().putFloat("speed", v.coerceIn(0.7f, 1.2f)).apply() }

    var lang: String
        get() = prefs.getString("lang", "") ?: ""
        set(v) { ServiceUtils.putStringPref(prefs, "lang", v) }

    var notifAnnounce: Boolean
        get() = prefs.getBoolean("notif_announce78", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "notif_announce78", v) }

    /**
     * This and the other Legacy flags below are plain stored booleans that default to false;
     * nothing in this class acts on them.
     */
    var gemGuardLegacy : Boolean
        get() = prefs.getBoolean("gem_guard_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "gem_guard_legacy", v) }

    var readerAecLegacy : Boolean
        get() = prefs.getBoolean("reader_aec_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "reader_aec_legacy", v) }

    var sttPrespLegacy : Boolean
        get() = prefs.getBoolean("stt_presp_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "stt_presp_legacy", v) }

    var liveSoftLegacy : Boolean
        get() = prefs.getBoolean("live_soft92_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "live_soft92_legacy", v) }

    var liveSetupLegacy : Boolean
        get() = prefs.getBoolean("live_setup104_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "live_setup104_legacy", v) }

    var liveReaderLegacy : Boolean
        get() = prefs.getBoolean("live_reader103_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "live_reader103_legacy", v) }

    var liveSelfAecLegacy : Boolean
        get() = prefs.getBoolean("live_selfaec104_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "live_selfaec104_legacy", v) }

    var liveDuckLegacy : Boolean
        get() = prefs.getBoolean("live_duck1010_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "live_duck1010_legacy", v) }

    var liveBargeLegacy : Boolean
        get() = prefs.getBoolean("live_barge_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "live_barge_legacy", v) }

    var vcLangDetectLegacy : Boolean
        get() = prefs.getBoolean("vc_langdetect1010_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "vc_langdetect1010_legacy", v) }

    var liveEarlyMicLegacy : Boolean
        get() = prefs.getBoolean("live_early_mic_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "live_early_mic_legacy", v) }

    var fxCacheLegacy : Boolean
        get() = prefs.getBoolean("fx_cache_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "fx_cache_legacy", v) }

    var sttParallelLegacy : Boolean
        get() = prefs.getBoolean("stt_parallel_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "stt_parallel_legacy", v) }

    var fxPoolLegacy : Boolean
        get() = prefs.getBoolean("fx_pool_legacy", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "fx_pool_legacy", v) }

    /**
     * Also updates LtMute.keepBeep, which init seeds at startup, so the change applies without a
     * restart.
     */
    var micBeep: Boolean
        get() = prefs.getBoolean("", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "", v); LtMute.keepBeep = v }

    /**
     * Clamped to 0..1 and defaults to 0.5.
     */
    var stability: Float
        get() = prefs.getFloat("stability", 0.50f)
        set(v) { prefs.edit().putFloat("stability", v.coerceIn(0f, 1f)).apply() }

    var viaReader: Boolean
        get() = prefs.getBoolean("via_reader", true)
        set(v) { ServiceUtils.putBooleanPref(prefs, "via_reader", v) }

    // Only valid on the day it was stored; a new day starts empty.
    var liveNoSearch: Set<String>
        get() {
            // The day is the epoch millisecond count divided by 86400000, a UTC day index. A set
            // stored at 23:59 UTC reads as empty at 00:01 UTC because the index changed.
            val day = System.currentTimeMillis() / 86400000
            return if (prefs.getLong("live_nosearch_day", 0L) == day)
                prefs.getStringSet("live_nosearch", emptySet()) ?: emptySet()
            else emptySet()
        }
        set(set) {
            prefs.edit().putStringSet("live_nosearch", set.toSet())
                .putLong("live_nosearch_day", System.currentTimeMillis() / 86400000).apply()
        }
    // Ages out daily like no-search.
    var liveNoLangCode: Set<String>
        get() {
            // Has its own day key, so it expires independently of liveNoSearch even when both are
            // written on different days.
            val day = System.currentTimeMillis() / 86400000
            return if (prefs.getLong("live_nolang_day", 0L) == day)
                prefs.getStringSet("live_nolang", emptySet()) ?: emptySet()
            else emptySet()
        }
        set(set) {
            prefs.edit().putStringSet("live_nolang", set.toSet())
                .putLong("live_nolang_day", System.currentTimeMillis() / 86400000).apply()
        }
    var liveTone: Boolean
        get() = prefs.getBoolean("live_tone", true)
        set(v) { ServiceUtils.putBooleanPref(prefs, "live_tone", v) }
    var streamVoice: Boolean
        get() = prefs.getBoolean("stream_voice", true)
        set(v) { ServiceUtils.putBooleanPref(prefs, "stream_voice", v) }

    /**
     * Any stored value outside LtMicCue.KINDS, or a missing value, reads as "word".
     */
    var micCue: String
        get() = prefs.getString("", "word")?.takeIf { it in LtMicCue.KINDS } ?: "word"
        set(v) { ServiceUtils.putStringPref(prefs, "", v) }

    var continuousChat: Boolean
        get() = prefs.getBoolean("vc_continuous", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "vc_continuous", v) }

    /**
     * Also sets LtUserIntent.storyFx, matching what init loads, so story effects change at once.
     */
    var storyFx: Boolean
        get() = prefs.getBoolean("story_fx", true)
        set(v) { ServiceUtils.putBooleanPref(prefs, "story_fx", v); LtUserIntent.storyFx = v }

    /**
     * Also flips LtReact.on, the same flag init seeds.
     */
    var interactiveFx: Boolean
        get() = prefs.getBoolean("interactive_fx", true)
        set(v) { ServiceUtils.putBooleanPref(prefs, "interactive_fx", v); LtReact.on = v }

    var voiceFast: Boolean
        get() = prefs.getBoolean("voice_fast", true)
        set(v) { ServiceUtils.putBooleanPref(prefs, "voice_fast", v) }

    // ── TTS voice pick ──────────────────────────────────────────────────────

    var voiceId: String
        get() = prefs.getString("voice", "") ?: ""
        set(v) { ServiceUtils.putStringPref(prefs, "voice", v) }
    var voiceName: String
        get() = prefs.getString("voice_name", "") ?: ""
        set(v) { ServiceUtils.putStringPref(prefs, "voice_name", v) }
    var liveVoice: String
        get() = prefs.getString("live_voice", "") ?: ""
        set(v) { ServiceUtils.putStringPref(prefs, "live_voice", v) }
    var liveModel: String
        get() = prefs.getString("live_model", "") ?: ""
        set(v) { ServiceUtils.putStringPref(prefs, "live_model", v) }
    var phoneEngine: String
        get() = prefs.getString("phone_engine", "") ?: ""
        set(v) { ServiceUtils.putStringPref(prefs, "phone_engine", v) }
    /**
     * Has no key of its own and follows the edition, so changing the edition changes it.
     */
    val privacyMode: Boolean get() = edition == LtEdition.LOCAL

    var espeakVariant: String
        get() = prefs.getString("es_variant", "") ?: ""
        set(v) { ServiceUtils.putStringPref(prefs, "es_variant", v) }
    /**
     * Rate is clamped to 80..450 with a default of 165. Pitch below is clamped to 0..99 with a
     * default of 50.
     */
    var espeakRate: Int
        get() = prefs.getInt("es_rate", 165)
        set(v) { prefs.edit().putInt("es_rate", v.coerceIn(80, 450)).apply() }
    var espeakPitch: Int
        get() = prefs.getInt("es_pitch", 50)
        set(v) { prefs.edit().putInt("es_pitch", v.coerceIn(0, 99)).apply() }

    var slowSwitch: String
        get() = prefs.getString("slow_switch", "") ?: ""
        set(v) { ServiceUtils.putStringPref(prefs, "slow_switch", v) }
    /**
     * Clamped to 500..6000 ms, so 100 is stored as 500.
     */
    var slowMs: Int
        get() = prefs.getInt("slow_ms", 1500)
        set(v) { prefs.edit().putInt("slow_ms", v.coerceIn(500, 6000)).apply() }

    // ── live dialogue engine ────────────────────────────────────────────────
    var liveEngine: String
        get() {
            // A leftover "hume" is cleared and written back on read, so later reads and dropHume
            // agree on an empty engine.
            val v = prefs.getString("live_engine", "") ?: ""
            // "hume" was removed; an older install can still carry it.
            if (v == "hume") {
                ServiceUtils.putStringPref(prefs, "live_engine", "")
                return ""
            }
            return v
        }
        set(v) { ServiceUtils.putStringPref(prefs, "live_engine", v) }

    // Always reads false; the stored value is not used.
    var vcPhoneFirst: Boolean
        get() = false
        set(v) { ServiceUtils.putBooleanPref(prefs, "vc_phone_first53", v) }
    var vcSpokenStart: Boolean
        get() = prefs.getBoolean("vc_spoken_start", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "vc_spoken_start", v) }

    var notifAnnounceReply: Boolean
        get() = prefs.getBoolean("notif_announce_reply78", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "notif_announce_reply78", v) }
    /**
     * Pushes the new value into LtFair right away, the same field init sets.
     */
    var gameSounds: Boolean
        get() = prefs.getBoolean("game_sounds", true)
        set(v) {
            ServiceUtils.putBooleanPref(prefs, "game_sounds", v)
            LtFair.gameSounds = v; // takes effect now
        }
    /**
     * Turning the log on also records a session entry with the device label. Turning it off
     * records nothing.
     */
    var usageLog: Boolean
        get() = prefs.getBoolean("usage_log", false)
        set(v) {
            ServiceUtils.putBooleanPref(prefs, "usage_log", v)
            LtUsage.on = v
            if (v) LtUsage.add("session", "usage log on (${LtUsage.device})")
        }
    var ttsModel: String
        get() = prefs.getString("tts_model", "eleven_flash_v2_5") ?: "eleven_flash_v2_5"
        set(v) { ServiceUtils.putStringPref(prefs, "tts_model", v) }
    var stt: String
        get() = prefs.getString("", "auto") ?: "auto"
        set(v) { ServiceUtils.putStringPref(prefs, "", v) }
    var sfx: Boolean
        get() = prefs.getBoolean("", true)
        set(v) { ServiceUtils.putBooleanPref(prefs, "", v) }
    /**
     * getString may return null or an unknown level; either fails takeIf and reads as "loud".
     */
    var sfxLevel: String
        get() = prefs.getString("sfx_level", "loud").takeIf { it in LtFxPcm.LEVELS } ?: "loud"
        set(v) { ServiceUtils.putStringPref(prefs, "sfx_level", v) }
    var replyStyle: String
        get() = prefs.getString("reply_style74", "auto") ?: "auto"
        set(v) { ServiceUtils.putStringPref(prefs, "reply_style74", v) }
    /**
     * The three windows scale with assistSilence: complete 1400/2000/2800, early 700/900/1400,
     * possibly 1000/1600/2200 for short, other and long. Any value other than "short" or "long",
     * including the default "normal", takes the middle set, and in every set early is below
     * possibly, which is below complete.
     */
    fun silenceCompleteMs(): Long = when (assistSilence) {
        "short" -> 1400L
        "long"  -> 2800L
        else    -> 2000L
    }
    fun silenceEarlyMs(): Long = when (assistSilence) {
        "short" -> 700L
        "long"  -> 1400L
        else    -> 900L
    }
    fun silencePossiblyMs(): Long = when (assistSilence) {
        "short" -> 1000L
        "long"  -> 2200L
        else    -> 1600L
    }
    /**
     * Turning memory off clears LtMemory, and turning it on reloads the saved snapshot from this
     * file.
     */
    var personalMemory: Boolean
        get() = prefs.getBoolean("personal_memory55", false)
        set(v) {
            ServiceUtils.putBooleanPref(prefs, "personal_memory55", v)
            LtMemory.on = v
            if (!v) LtMemory.clear() else loadMemory()
        }
    // Idle time after which a chat starts over; 0 means never.
    fun chatIdleMs(): Long = when (chatIdle) {
        "never" -> 0L
        ""      -> 3600000L
        else    -> 1800000L
    }
    /**
     * Lock-screen assist and media pausing default on. Calls while locked and background replies
     * default off.
     */
    var assistLockScreen: Boolean
        get() = prefs.getBoolean("assist_lock_screen61", true)
        set(v) { ServiceUtils.putBooleanPref(prefs, "assist_lock_screen61", v) }
    var assistCallLocked: Boolean
        get() = prefs.getBoolean("assist_call_locked61", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "assist_call_locked61", v) }
    var assistBgReply: Boolean
        get() = prefs.getBoolean("assist_bg_reply72", false)
        set(v) { ServiceUtils.putBooleanPref(prefs, "assist_bg_reply72", v) }
    /**
     * Defaults to "media" when unset. The value is not validated here.
     */
    var assistAudioChannel: String
        get() = prefs.getString("assist_audio_ch74", "media") ?: "media"
        set(v) { ServiceUtils.putStringPref(prefs, "assist_audio_ch74", v) }
    var assistPauseMedia: Boolean
        get() = prefs.getBoolean("assist_pause_media61", true)
        set(v) { ServiceUtils.putBooleanPref(prefs, "assist_pause_media61", v) }

    var assistRemoteLog: Boolean
        get() = prefs.getBoolean("assist_remote_log68", true)
        set(v) { ServiceUtils.putBooleanPref(prefs, "assist_remote_log68", v) }

    var chatIdle: String
        get() = prefs.getString("assist_chat_idle77", "") ?: ""
        set(v) { ServiceUtils.putStringPref(prefs, "assist_chat_idle77", v) }

    // ── Assist · silence window ─────────────────────────────────────────────
    var assistSilence: String
        get() = prefs.getString("assist_silence74", "normal") ?: "normal"
        set(v) { ServiceUtils.putStringPref(prefs, "assist_silence74", v) }

    // ── keys ────────────────────────────────────────────────────────────────

    fun hasKey(p: LtProviders.Provider): Boolean =
        hasFeatureKey(KeyShare.ofLt(p), KeyShare.Feature.CHAT) && !key(p).isNullOrBlank()
    /**
     * Checks the currently selected provider. hasKey needs both a slot present and a key that
     * decrypts to non-blank text, so a stored but unreadable key leaves cloud chat not ready.
     */
    fun cloudReady(): Boolean = hasKey(provider)

    /**
     * Speech-to-text keys always come from the Groq slots with the STT feature, whatever chat
     * provider is selected.
     */
    fun sttKey(): String? = featureKey(KeyShare.KeyProvider.GROQ, KeyShare.Feature.STT)
    fun hasSttKey(): Boolean = hasFeatureKey(KeyShare.KeyProvider.GROQ, KeyShare.Feature.STT)
    /**
     * A blank stored model counts as unset and falls back to the provider's default. setModel
     * trims before storing.
     */
    fun model(p: LtProviders.Provider): String =
        prefs.getString("model_${p.id}", null)?.takeIf { it.isNotBlank() } ?: LtProviders.defaultModel(p)
    fun setModel(p: LtProviders.Provider, id: String) {
        prefs.edit().putString("model_${p.id}", id.trim()).apply()
    }
    /**
     * Providers without a base URL yield an empty string instead of null.
     */
    fun base(p: LtProviders.Provider): String = p.base ?: ""
    fun eleven(): String? = featureKey(KeyShare.KeyProvider.ELEVEN, KeyShare.Feature.TTS)
    fun gemini(): String? = read("")

    /**
     * key resolves through KeyShare for the CHAT feature, while setKey writes the provider's
     * shared slot, not a CHAT override.
     */
    fun key(p: LtProviders.Provider): String? = featureKey(KeyShare.ofLt(p), KeyShare.Feature.CHAT)
    fun setKey(p: LtProviders.Provider, v: String) = write(keyName(p), v)
    /**
     * Checks presence only, with no decrypt, so it stays cheap for UI checks.
     */
    fun hasOverride(p: KeyShare.KeyProvider, feature: KeyShare.Feature): Boolean =
        prefs.contains(KeyShare.overrideSlot(p, feature))
    fun hasFeatureKey(p: KeyShare.KeyProvider, feature: KeyShare.Feature): Boolean =
        hasOverride(p, feature) || hasShared(p)
    fun hasShared(p: KeyShare.KeyProvider): Boolean = prefs.contains(p.slot)
    fun shared(p: KeyShare.KeyProvider): String? = read(p.slot)
    fun featureKey(p: KeyShare.KeyProvider, feature: KeyShare.Feature): String? =
        KeyShare.key(slots, p, feature)
    /**
     * The value is cleaned for the provider before encrypting. If nothing remains, write removes
     * the override instead.
     */
    fun setOverride(p: KeyShare.KeyProvider, feature: KeyShare.Feature, v: String) {
        write(KeyShare.overrideSlot(p, feature), KeyShare.cleanFor(p, v))
    }
    fun setShared(p: KeyShare.KeyProvider, v: String) = write(p.slot, KeyShare.cleanFor(p, v))
    /**
     * Both clears go through KeyShare with the slots adapter, so removal follows the same slot
     * naming as reads.
     */
    fun clearOverride(p: KeyShare.KeyProvider, feature: KeyShare.Feature) =
        KeyShare.clearOverride(slots, p, feature)
    fun clearShared(p: KeyShare.KeyProvider) = KeyShare.clearShared(slots, p)

    // True when the engine needs no key or its TTS key is set.
    fun ttsHasKey(engine: LtTts.Engine): Boolean =
        engine.provider?.let { hasFeatureKey(it, KeyShare.Feature.TTS) } ?: true
    /**
     * Null when the engine has no provider, which ttsHasKey treats as needing no key.
     */
    fun ttsKey(engine: LtTts.Engine): String? =
        engine.provider?.let { featureKey(it, KeyShare.Feature.TTS) }

    // Removes every stored value that belongs to the removed Hume engine.
    fun dropHume() {
        // Collects every Hume-shaped key first and then removes them in one edit. A Hume
        // voice_engine is removed so the voice getter migrates again, and a Hume live_engine
        // becomes empty.
        val e = prefs.edit()
        prefs.all.keys.filter {
            it == "tk_hume" || it.endsWith("_hume") || it.startsWith("lv_hume_")
                || it.contains("_hume_")
        }.forEach { e.remove(it) }
        if (prefs.getString("voice_engine", null) == "hume") e.remove("voice_engine")
        if (prefs.getString("live_engine", null) == "hume") e.putString("live_engine", "")
        e.apply()
    }

    /**
     * Writes only when one of the two keys still exists, so repeated startups do not keep editing
     * the file.
     */
    fun dropWhisperMode() {
        if (prefs.contains("soft_mode") || prefs.contains("soft_sens"))
            prefs.edit().remove("soft_mode").remove("soft_sens").apply()
    }
    /**
     * Removes only the provider's shared slot. CHAT overrides stored under KeyShare.overrideSlot
     * remain.
     */
    fun clearKey(p: LtProviders.Provider) { prefs.edit().remove(keyName(p)).apply() }

    val hasGemini: Boolean get() = prefs.contains("")

    /**
     * True when either an ELEVEN TTS override or the shared ELEVEN slot exists, without
     * decrypting.
     */
    val hasEleven: Boolean get() = hasFeatureKey(KeyShare.KeyProvider.ELEVEN, KeyShare.Feature.TTS)

    // ── plumbing ────────────────────────────────────────────────────────

    private fun keyName(p: LtProviders.Provider): String = KeyShare.ofLt(p).slot

    /**
     * The memo is keyed by ciphertext, so writing a new key yields new ciphertext and a fresh
     * decrypt. Example: a first read decrypts and caches the key; a second instance reading the
     * same stored text gets the cached value without decrypting.
     */
    private fun read(name: String): String? {
        val e = prefs.getString(name, null) ?: return null
        val memo = KEY_MEMO[e] // skip decrypt after the first call; shared by every instance
        if (memo != null) return memo.ifEmpty { null } // "" caches a failed decrypt
        val v = decryptKey(e)
        KEY_MEMO[e] = v ?: ""
        return v
    }

    /**
     * Decrypted text is cleaned with KeyText, and empty results become null, the same as a decrypt
     * failure.
     */
    private fun decryptKey(e: String): String? =
        try { KeyText.clean(AiSettings.decrypt(e)).ifEmpty { null } }
        catch (_: Exception) { null } // never throw

    /**
     * Cleaning first means a value of only whitespace or stray characters deletes the slot rather
     * than storing an empty ciphertext.
     */
    private fun write(name: String, value: String) {
        val clean = KeyText.clean(value)
        (if (clean.isEmpty()) prefs.edit().remove(name)
         else prefs.edit().putString(name, AiSettings.encrypt(clean))).apply()
    }

    /**
     * Entries keep their stored order, blank keys are skipped, and values are cut to 40
     * characters. A repeated key keeps its last value.
     */
    private fun loadMemory() {
        val d = prefs.getString("personal_memory_data55", "") ?: ""
        if (d.isBlank()) return
        val m = LinkedHashMap<String, String>()
        d.split(*charArrayOf()).forEach { p ->
            val e = p.split(*charArrayOf(), limit = 2)
            if (e.size == 2 && e[0].isNotBlank()) m[e[0]] = e[1].take(40)
        }
        LtMemory.load(m)
    }
    /**
     * Entries are joined as key=value with "|" and the whole string is cut to 400 characters, so
     * the final entry can be cut short.
     */
    fun saveMemory() {
        val d = LtMemory.snapshot().entries.joinToString("|") { "${it.key}=${it.value}" }.take(400)
        prefs.edit().putString("personal_memory_data55", d).apply()
    }

    companion object {

        // Folds the legacy per-edition voice slots into one choice.
        fun migrateVoice(
            edition: LtEdition,
            vLocal: String?,
            vCloud: String?,
        ): String {
            // In the local slot, "auto" and "espeak" count as no choice; in the cloud slot, "auto"
            // does. The slot matching the edition wins. Example: LOCAL with local "espeak" and
            // cloud "x" gives "x"; a cloud edition with local "y" and cloud "auto" gives "y"; with
            // both empty, "auto".
            val l = vLocal?.takeIf { it != "auto" && it != "espeak" }
            val c = vCloud?.takeIf { it != "auto" }
            return if (edition == LtEdition.LOCAL) l ?: c ?: "auto"
            else c ?: l ?: "auto"
        }

        // Replaces an engine that no longer exists with one that has a key.
        fun replaceRemoved(
            ve: String,
            hasCartesia: Boolean,
            hasGemini: Boolean,
        ): String =
            when {
                // "auto" and known engines pass through unchanged. An unknown engine becomes
                // "cartesia" if that key exists, else "gemini", else "phone"; for example "old"
                // with only a Gemini key gives "gemini".
                ve == "auto" -> "auto"
                LtTts.engine(ve) != null -> ve
                hasCartesia -> "cartesia"
                hasGemini -> "gemini"
                else -> "phone"
            }

        // Decrypted keys, by their encrypted form.
        private val KEY_MEMO = ConcurrentHashMap<String, String>()

        /**
         * The value is cleaned for the given provider, or with a null provider when none is
         * passed, before the match.
         */
        @JvmStatic
        @JvmOverloads
        fun keyShapeOk(v: String, p: KeyShare.KeyProvider? = null): Boolean =
            Pattern.compile("").matcher(KeyShare.cleanFor(p, v)).matches()

        /**
         * Shortcut retirement errors are swallowed so the caller continues.
         */
        @JvmStatic
        fun retireShortcuts(app: Context) {
            try { SrShortcuts.retire(app) } catch (_: Exception) { }
        }

        /**
         * Plays the cue through the shared fallback player with false as the second argument. Any
         * exception is swallowed, so a sound failure never reaches the caller.
         */
        @JvmStatic
        fun playFallbackSound(app: Context, cue: String) {
            try { fallbackPlayer(app).start(cue, false) } catch (_: Exception) { }
        }

        // Mute recovery and shortcut cleanup run once per process.
        @Volatile
        private var muteRecovered = false
        // SharedPreferences holds listeners weakly; keep a strong reference.
        @Volatile
        private var cueListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    }
}

/**
 * One fallback player per process, created by fallbackPlayer on first use.
 */
@Volatile
private var fxFallback: LtSfx.Player? = null

/**
 * The context from the first call builds the player; later calls reuse it and ignore their
 * context.
 */
fun fallbackPlayer(c: Context): LtSfx.Player =
    fxFallback ?: LtSfx.Player(c, false).also { fxFallback = it }
