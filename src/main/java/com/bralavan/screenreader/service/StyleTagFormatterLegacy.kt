package com.bralavan.screenreader.service

internal object StyleTagFormatterLegacy : (OcrTap100.Style) -> CharSequence {
    /**
     * Used when joining the tried styles in the legacy log line.
     */
    override fun invoke(s: OcrTap100.Style) = s.tag
}
