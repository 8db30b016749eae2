package com.bralavan.screenreader.service

import android.media.AudioAttributes
import android.media.AudioManager
import androidx.annotation.StringRes
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core

/** Audio channel: which stream/usage the OS mixes speech and sounds through. */
enum class AudioChannel(
    val usage: Int,
    val stream: Int,
    @StringRes val labelRes: Int,
    @StringRes val hintRes: Int,
) {
    ACCESSIBILITY(
        usage = AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY,
        stream = AudioManager.STREAM_ACCESSIBILITY,
        labelRes = R.string.ch_accessibility,
        hintRes = R.string.ch_accessibility_hint,
    ),

    // retired from the picker; saved values are moved to MEDIA by migrateMedia()
    MEDIA_A11Y(
        usage = AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY,
        stream = AudioManager.STREAM_ACCESSIBILITY,
        labelRes = R.string.ch_media_a11y,
        hintRes = R.string.ch_media_a11y_hint,
    ),
    MEDIA_FAST(
        usage = AudioAttributes.USAGE_GAME,
        stream = AudioManager.STREAM_MUSIC,
        labelRes = R.string.ch_media_fast,
        hintRes = R.string.ch_media_fast_hint,
    ),
    MEDIA(
        usage = AudioAttributes.USAGE_MEDIA,
        stream = AudioManager.STREAM_MUSIC,
        labelRes = R.string.ch_media,
        hintRes = R.string.ch_media_hint,
    ),
    NOTIFICATION(
        usage = AudioAttributes.USAGE_NOTIFICATION,
        stream = AudioManager.STREAM_NOTIFICATION,
        labelRes = R.string.ch_notification,
        hintRes = R.string.ch_notification_hint,
    ),
    RING(
        usage = AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
        stream = AudioManager.STREAM_RING,
        labelRes = R.string.ch_ring,
        hintRes = R.string.ch_ring_hint,
    ),
    ALARM(
        usage = AudioAttributes.USAGE_ALARM,
        stream = AudioManager.STREAM_ALARM,
        labelRes = R.string.ch_alarm,
        hintRes = R.string.ch_alarm_hint,
    ),
    VOICE_CALL(
        usage = AudioAttributes.USAGE_VOICE_COMMUNICATION,
        stream = AudioManager.STREAM_VOICE_CALL,
        labelRes = R.string.ch_voice_call,
        hintRes = R.string.ch_voice_call_hint,
    );

    /** Whether speaking on this channel should grab audio focus: never on the
     *  accessibility usage, otherwise only when the `speech_duck` setting is on. */
    val needsFocus: Boolean
        get() = usage != AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY &&
            Core.get("speech_duck") == "1"

    // speech gets the speech content type, sounds the sonification type;
    // speech off the accessibility usage also gets FLAG_LOW_LATENCY.
    fun attributes(speech: Boolean): AudioAttributes = AudioAttributes.Builder()
        .setUsage(usage)
        .setContentType(
            if (speech) AudioAttributes.CONTENT_TYPE_SPEECH
            else AudioAttributes.CONTENT_TYPE_SONIFICATION,
        )
        .apply { if (speech && usage != AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY) setFlags(AudioAttributes.FLAG_LOW_LATENCY) }
        .build()

    companion object {
        /** sentinel value for speech_channel/sound_channel. */
        const val SAME: String = "SAME"

        // Unknown or empty names fall back to ACCESSIBILITY rather than failing; SAME also lands
        // there if passed in.
        fun of(name: String): AudioChannel =
            entries.firstOrNull { it.name == name } ?: ACCESSIBILITY

        /** One-shot migration: saved MEDIA_A11Y or MEDIA_FAST picks become
         *  MEDIA. Idempotent via its own flag. */
        fun migrateMedia() {
            // The flag is written only after both keys are handled, so an interrupted run repeats
            // harmlessly.
            if (Core.get("media50_migrated") == "1") return
            for (key in arrayOf("speech_channel", "sound_channel")) {
                if (Core.get(key) == "MEDIA_A11Y" || Core.get(key) == "MEDIA_FAST") Core.set(key, "MEDIA")
            }
            Core.set("media50_migrated", "1")
            // The older per-channel flags are set too, so any check on them also sees the move as
            // done.
            Core.set("media_a11y_migrated", "1")
            Core.set("media_fast_migrated", "1")
        }

        /** The channels that can be selected in pickers; MEDIA_A11Y and
         *  MEDIA_FAST stay in the enum so saved values still resolve. */
        val PICKABLE: List<AudioChannel>
            get() = entries.filter {
                // Filtering by exclusion means any new entry shows in pickers without touching
                // this list.
                it != MEDIA_A11Y && it != MEDIA_FAST
            }
    }
}
