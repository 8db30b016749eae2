/*
 * Maps a tap style to its tag text, in a form usable as a joinToString transform.
 */
package com.bralavan.screenreader.service

internal object StyleTagFormatter : (OcrTapStyles.Style) -> CharSequence {
    override fun invoke(
        s: OcrTapStyles.Style,
    ) = s.tag
}
