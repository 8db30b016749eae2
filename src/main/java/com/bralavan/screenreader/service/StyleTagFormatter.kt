package com.bralavan.screenreader.service

/**
 * Same mapping as the legacy formatter.
 */
internal object StyleTagFormatter : (OcrTap100.Style) -> CharSequence {
    override fun invoke(
        s: OcrTap100.Style,
    ) = s.tag
}
