package com.privarix.app.lightning.live

/** Writes a sound token as an ` [sfx:...]` cue. */
internal object SfxCueText : (String) -> CharSequence {
    /**
     * The leading space keeps the cue apart from the text it is appended to.
     */
    override fun invoke(token: String) = " [sfx:$token]"
}
