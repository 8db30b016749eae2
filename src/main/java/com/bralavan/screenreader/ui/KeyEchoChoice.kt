/*
 * Choice callback that stores echo[item] under "key_echo", then redraws the activity with show();
 * item must be a valid index into echo.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

private class KeyEchoChoice(
    private val echo: Array<String>,
    private val activity: MainActivity
) : (Int) -> Unit {
    override fun invoke(item: Int) {
        Core.set("key_echo", echo[item])
        activity.show()
    }
}
