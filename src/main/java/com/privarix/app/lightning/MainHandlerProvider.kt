/*
 * Creates a new Handler bound to the main looper on each call.
 */
package com.privarix.app.lightning

import android.os.Handler
import android.os.Looper

object MainHandlerProvider : () -> Handler {
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
