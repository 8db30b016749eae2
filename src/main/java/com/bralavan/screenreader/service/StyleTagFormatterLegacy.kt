/*
 * Same tag mapping; TapStyleResult uses it to list every tried style when legacy mode runs out of
 * styles.
 */
package com.bralavan.screenreader.service

internal object StyleTagFormatterLegacy : (OcrTapStyles.Style) -> CharSequence {
    override fun invoke(s: OcrTapStyles.Style) = s.tag
}
