/*
 * Refreshes mixOn from MixReader.isOn for the given context, then sets the popup key to
 * "mixreader", so the flag is updated before the key changes.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState
import android.content.Context
import com.privarix.app.util.MixReader

class MixReaderAction(
    private val context: Context,
    private val mixOn: MutableState<Boolean>,
    private val popup: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        mixOn.value = MixReader.isOn(context)
        popup.value = "mixreader"
    }
}
