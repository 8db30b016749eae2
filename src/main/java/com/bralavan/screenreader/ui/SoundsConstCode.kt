/*
 * Code supplier that always returns the k it was built with.
 */
package com.bralavan.screenreader.ui

private class SoundsConstCode(
    private val k: Int
) : () -> Int {
    override fun invoke() = k
}
