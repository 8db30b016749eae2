/*
 * Choice callback that stores langs[item] as "speech_lang", reapplies speech through the activity,
 * and only then redraws it with show().
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

class SpeechLangChoice(
    private val langs: Array<String>,
    private val activity: MainActivity
) : (Int) -> Unit {
    override fun invoke(item: Int) {
        Core.set("speech_lang", langs[item])
        activity.applySpeech()
        activity.show()
    }
}
