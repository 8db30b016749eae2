/*
 * Wraps an add callback and forwards the text unchanged.
 */
package com.bralavan.screenreader.ui

class ConstraintPassThrough(private val add: (String) -> Unit) : (String) -> Unit {
    override operator fun invoke(p1: String) { add(p1) }
}
