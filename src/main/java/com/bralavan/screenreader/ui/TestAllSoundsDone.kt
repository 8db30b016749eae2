/*
 * Completion callback for one step of the all-sounds test. When Diag reports a problem for the
 * result code, a line naming the sound and its diagnosis is added to the shared problems list and
 * a warning is logged. The next kind, k + 1, is then scheduled on activity.main after a 900 ms
 * delay. Because problems is passed along to each later step, all steps add to the same list.
 */
package com.bralavan.screenreader.ui

import android.util.Log
import android.view.View

import com.bralavan.screenreader.R
import com.bralavan.screenreader.service.Diag
import com.bralavan.screenreader.service.ReaderService
import com.bralavan.screenreader.service.Sounds

import java.util.ArrayList

internal class TestAllSoundsDone(
    private val problems: ArrayList<String>,
    private val name: String,
    private val activity: MainActivity,
    private val k: Int,
    private val anchor: View,
    private val svc: ReaderService,
    private val pool: Sounds
) : (Int) -> Unit {
    override fun invoke(code: Int) {
        if (Diag.isProblem(code)) {
            // Each entry is name, then the sep_sentence string, then the label Diag gives for the
            // code.
            problems.add(
                "$name${activity.s(
                    R.string.sep_sentence
                )}${activity.s(Diag.label(code))}"
            )
            Log.w("FSR.Diag", "${Sounds.KINDS[k]}: code $code")
        }
        // The next step is posted whether or not this code was a problem, so one failing sound
        // does not stop the run.
        activity.main.postDelayed(
            { MainActivity.testAllSoundsStep(activity, problems, anchor, svc, pool, k + 1) }, 900
        )
    }
}
