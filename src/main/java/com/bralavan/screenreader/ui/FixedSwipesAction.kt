package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core

/** Flip the fixed-swipes mode: persists the flag, marks the change, and
 * confirms ON/OFF by speech. */
internal class FixedSwipesAction(
    private val activity: MainActivity,
    private val on: Boolean,
) : Function0<Unit> {

    override fun invoke() {
        // on is the old state; the flag is stored as its opposite.
        Core.setFlag("fixed_swipes", !on)
        activity.changed()
        // The message reports the new state: if on was true, it says OFF.
        activity.say(activity.formatString(
            if (on) R.string.fs_done_off else R.string.fs_done_on),
        )
    }
}
