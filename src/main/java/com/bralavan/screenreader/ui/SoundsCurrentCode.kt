/*
 * Code supplier that asks PreviewCode for kind k's current code on every call.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.service.PreviewCode

private class SoundsCurrentCode(
    private val k: Int
) : () -> Int {
    override fun invoke() = PreviewCode.current(k)
}
