/*
 * Wraps an add callback, removing every space character before passing the text on.
 */
package com.bralavan.screenreader.ui

class ConstraintNoSpaces(private val add: (String) -> Unit) : (String) -> Unit {
    override operator fun invoke(p1: String) { add(p1.replace(" ", "")) }
}
