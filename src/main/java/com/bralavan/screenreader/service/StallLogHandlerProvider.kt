/*
 * Each call builds a new Handler that posts to the looper of StallLog.th.
 */
package com.bralavan.screenreader.service

import android.os.Handler

object StallLogHandlerProvider : () -> Handler {
    override fun invoke(): Handler = Handler(StallLog.th.looper)
}
