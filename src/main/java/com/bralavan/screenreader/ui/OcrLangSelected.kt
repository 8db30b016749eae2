/*
 * List-choice callback that saves the chosen language string as ocr_lang and then redraws the
 * activity page.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

class OcrLangSelected(
    private val langs: Array<String>,
    private val activity: MainActivity,
) : (Int) -> Unit {

    override fun invoke(which: Int) {
        // which must be a valid index into langs.
        Core.set("ocr_lang", langs[which]); activity.show()
    }
}
