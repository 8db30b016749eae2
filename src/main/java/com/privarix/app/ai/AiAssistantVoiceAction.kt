package com.privarix.app.ai

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.privarix.app.R
import com.privarix.app.util.L10n

/**
 * Launch the platform speech recognizer in the app's active locale ([L10n]).
 * If the launch fails, the status line reports that voice input is unavailable.
 */
internal class AiAssistantVoiceAction(
    private val voice: ActivityResultLauncher<Intent>,
    private val ctx: Context,
    private val status: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The language tag comes from the app's localized context, not the system default, so
        // dictation matches the app's chosen language.
        try {
            // launch throws when no activity can handle speech recognition; that lands in the
            // catch instead of crashing the tap.
            voice.launch(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                    )
                    .putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE,
                        L10n.ctx(ctx).resources.configuration.locales[0].toLanguageTag()
                    )
            )
        } catch (e: Exception) {
            // Any exception here only sets the status line; no retry and no fallback input is
            // attempted.
            status.value = ctx.getString(R.string.voice_unavailable)
        }
    }
}
