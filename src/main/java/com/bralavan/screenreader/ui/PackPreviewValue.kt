/*
 * Turns the current row index into a pack preview code, using -1 when the index supplier returns
 * null.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.service.PreviewCode

class PackPreviewValue(
    private val item: () -> Int?,
) : () -> Int? {

    override fun invoke(): Int? {
        return PreviewCode.pack(
            item() ?: -1,
        )
    }
}
