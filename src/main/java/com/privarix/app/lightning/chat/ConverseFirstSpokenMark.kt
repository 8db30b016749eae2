/*
 * Records a "first_spoken" latency mark with LtLat each time it is invoked.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtLat

internal object ConverseFirstSpokenMark : kotlin.Function0<kotlin.Unit> {

    override operator fun invoke(): kotlin.Unit {
        LtLat.mark("first_spoken")
    }
}
