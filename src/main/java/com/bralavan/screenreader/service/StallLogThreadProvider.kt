/*
 * Each call creates a new background-priority HandlerThread named fsr-log and starts it before
 * returning, so its looper can be used.
 */
package com.bralavan.screenreader.service

import android.os.HandlerThread
import android.os.Process

object StallLogThreadProvider : () -> HandlerThread {
    override fun invoke(): HandlerThread = HandlerThread("fsr-log", Process.THREAD_PRIORITY_BACKGROUND).apply { start() }
}
