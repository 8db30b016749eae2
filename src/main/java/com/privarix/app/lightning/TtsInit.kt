package com.privarix.app.lightning

import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CompletableDeferred

/** Builds a [TextToSpeech] init listener that reports success for status OK. */
internal inline fun initListener(crossinline done: (Boolean) -> Unit): TextToSpeech.OnInitListener =
    TextToSpeech.OnInitListener { status -> done(status == TextToSpeech.SUCCESS) }

/** Completes [ready] with whether the engine started (status OK); later calls are ignored. */
fun ttsInitDone(ready: CompletableDeferred<Boolean>, status: Int) {
    ready.complete(status == TextToSpeech.SUCCESS)
}
