/*
 * Supplies the Choreographer of whichever thread invokes it, fetched anew on each call.
 */
package com.bralavan.screenreader.service

import android.view.Choreographer

internal object BatchChoreographer : () -> Choreographer {
    override fun invoke(): Choreographer = Choreographer.getInstance()
}
