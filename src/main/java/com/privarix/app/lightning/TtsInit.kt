package com.privarix.app.lightning

import android.speech.tts.TextToSpeech

/** Builds a [TextToSpeech] init listener that reports success for status OK. */
internal inline fun initListener(crossinline done: (Boolean) -> Unit): TextToSpeech.OnInitListener =
    TextToSpeech.OnInitListener { status -> done(status == TextToSpeech.SUCCESS) }
