/*
 * Starts an OCR test from the settings page. If the reader service isn't running, it only shows a
 * toast. Otherwise it marks a test as pending on the service's OCR and posts service action 1 to
 * the service's main handler, to run 4000 ms later. runOcrCheck runs OCR over a region given as
 * the string "0 0 100000 100000".
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import com.bralavan.screenreader.service.ReaderService

class OcrTest(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        val svc = ReaderService.instance
        if (svc == null) {
            activity.toast(activity.formatString(R.string.ocr_test_off))
        } else {
            // The pending mark is set before the delayed task is posted, so it is already in place
            // when that task runs.
            svc.ocr.setTestPending(true)
            svc.main.postDelayed(
                ServiceActionTask(
                    svc,
                    1,
                ), 4000L
            )
        }
    }

    companion object {
        fun runOcrCheck(svc: ReaderService) {
            // Region large enough to cover the whole screen
            svc.ocr.run(0, 0L, "0 0 100000 100000")
        }
    }
}
