/*
 * Handles the mix-mode switch by passing the new value to MixMode.set first and then updating the
 * mixOn state shown on screen.
 */
package com.privarix.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bralavan.screenreader.service.MixMode

class MixModeToggleLambda(
    private val context: Context,
    private val mixOn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(z: Boolean) {
        MixMode.set(context, z)
        setMixOn(mixOn, z)
    }
}
