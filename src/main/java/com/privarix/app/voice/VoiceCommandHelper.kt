package com.privarix.app.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.lightning.LtMute
import com.privarix.app.util.ActionExecutor
import com.privarix.app.util.AppListHelper
import com.privarix.app.util.L10n
import java.util.Locale

/**
 * Minimal voice-command layer. Uses Android's [SpeechRecognizer]. Listens once,
 * then handles phrases that start with or contain one of the configured prefixes
 * by delegating to [ActionExecutor]:
 *
 *  - "call <number>"       → CALL_CONTACT (a name only shows a toast)
 *  - "open <app name>"     → matches installed app label → OPEN_APP
 *  - otherwise             → SHOW_TOAST with the heard text
 */
class VoiceCommandHelper(
    private val context: Context,
    private val actionExecutor: ActionExecutor = ActionExecutor(context)
) {

    companion object {
        private const val TAG = "VoiceCmd"
    }

    private var recognizer: SpeechRecognizer? = null

    fun isAvailable(): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

    /**
     * Start listening for a single utterance. [resultCallback] gets the raw text
     * when heard; [errorCallback] gets an error message string.
     */
    fun startListening(
        resultCallback: ((String) -> Unit)? = null,
        errorCallback: ((String) -> Unit)? = null
    ) {
        if (!isAvailable()) {
            errorCallback?.invoke(L10n.str(context, R.string.voice_unavailable))
            return
        }
        // Ends any earlier session first, so only one recognizer exists at a time and its mute is
        // restored before a new one starts.
        stop()
        recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
                override fun onPartialResults(partialResults: Bundle?) {}

                override fun onResults(results: Bundle?) {
                    LtMute.end() // done listening — restore the muted sound
                    // Only the top-ranked result is used. No results give an empty string, which
                    // handleCommand ignores.
                    val text = results
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                        .orEmpty()
                    Log.d(TAG, "Heard: $text")
                    // The raw text reaches the callback before any action runs.
                    resultCallback?.invoke(text)
                    handleCommand(text)
                }

                override fun onError(error: Int) {
                    LtMute.end() // always restore the muted sound on error too
                    errorCallback?.invoke(L10n.str(context, R.string.voice_error, error))
                }
            })
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // Listen for the selected language (falls back to Arabic).
            val lang = L10n.currentTag(context).takeIf { it.isNotBlank() } ?: "ar"
            // A blank tag becomes plain "ar"; any other tag, such as "ar-EG" or "en-US", is kept.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang)
            // Up to three alternatives are requested, but only the first is read.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
        }
        // Mute sound while the mic is open; failures are ignored.
        try {
            // Muting starts before listening, so it covers the whole session.
            LtMute.begin(context)
        } catch (e: Exception) {
        }
        recognizer?.startListening(intent)
    }

    fun stop() {
        // The mute is ended only when a recognizer exists, so a repeated stop() does not end it
        // again.
        if (recognizer != null) LtMute.end() // safety: restore in case it never returned
        try {
            recognizer?.stopListening()
            recognizer?.cancel()
            recognizer?.destroy()
        } catch (e: Exception) {
        }
        recognizer = null
    }

    /** Map a spoken phrase to a concrete action. */
    fun handleCommand(spoken: String) {
        // Prefixes from resources are compared with this trimmed, lowercased text, so only
        // lowercase prefixes match letters that have case.
        val text = spoken.trim().lowercase(Locale("ar"))
        if (text.isBlank()) return

        // call <something>
        val call = context.resources.getStringArray(R.array.voice_call_prefixes).toList()
        for (prefix in call) {
            // A prefix anywhere in the phrase matches. The first listed prefix found wins, and
            // call prefixes are tried before open prefixes.
            if (text.startsWith(prefix) || text.contains(prefix)) {
                val target = text.substringAfter(prefix, text).trim()
                // Keeps any Unicode digit and '+', so "+1 (555) 012" gives "+1555012".
                val digits = target.filter { it.isDigit() || it == '+' }
                // Fewer than three kept characters counts as a name, which only shows a toast.
                if (digits.length >= 3) {
                    actionExecutor.execute(GestureAction(ActionType.CALL_CONTACT, digits, digits))
                } else {
                    actionExecutor.execute(
                        GestureAction(
                            ActionType.SHOW_TOAST,
                            L10n.str(context, R.string.voice_call_by_name)
                        )
                    )
                }
                return
            }
        }

        // open <app name>
        val open = context.resources.getStringArray(R.array.voice_open_prefixes).toList()
        for (prefix in open) {
            if (text.startsWith(prefix) || text.contains(prefix)) {
                val target = text.substringAfter(prefix, text).trim()
                // The first app whose label contains the target, or is contained in it, wins. An
                // empty target matches any label.
                val match = AppListHelper.listLaunchableApps(context).firstOrNull {
                    // Labels use the default locale's lowercase rules, while the phrase uses
                    // Arabic rules.
                    it.label.lowercase(Locale.getDefault()).contains(target) ||
                        target.contains(it.label.lowercase(Locale.getDefault()))
                }
                if (match != null) {
                    actionExecutor.execute(
                        GestureAction(ActionType.OPEN_APP, match.packageName, match.label)
                    )
                } else {
                    actionExecutor.execute(
                        GestureAction(
                            ActionType.SHOW_TOAST,
                            L10n.str(context, R.string.voice_app_not_found, target)
                        )
                    )
                }
                return
            }
        }

        // fallback: echo what we understood
        actionExecutor.execute(
            GestureAction(ActionType.SHOW_TOAST, L10n.str(context, R.string.voice_not_understood, spoken))
        )
    }
}
