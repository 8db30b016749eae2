/*
 * Callback that posts the received text to activity.main as a MainActionTask built with the value
 * 2.
 */
package com.bralavan.screenreader.ui

private class TestOffCallback(
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(text: String) {
        activity.main.post(MainActionTask(activity, text, 2))
    }
}
