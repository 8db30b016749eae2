/*
 * Choice callback that stores keys[item] as "speech_engine", reapplies speech through the
 * activity, and only then redraws it with show().
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

class SpeechEngineChoice(
    private val keys: List<String>,
    private val activity: MainActivity
) : (Int) -> Unit {
    override fun invoke(item: Int) {
        Core.set("speech_engine", keys[item])
        activity.applySpeech()
        activity.show()
    }
}
