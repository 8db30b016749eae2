package com.bralavan.screenreader.service

import com.bralavan.screenreader.R

/** A delayed start step of the service; step 19 asks for the first calibration swipe. */
internal class StartTask(private val service: ReaderService, private val step: Int) : Runnable {
    override fun run() {
        when (step) {
            19 -> service.speech.speak(service.getString(R.string.calib_normal, 1), true, 0, 0, 0)
        }
    }
}
