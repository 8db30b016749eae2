/*
 * Windows without a null entry are expected; sorting a list that holds null throws at the !!
 * checks.
 */
package com.bralavan.screenreader.service

import android.view.accessibility.AccessibilityWindowInfo
import java.util.Comparator

/*Sorts windows by layer, topmost first.*/
internal class LayerDescending : Comparator<AccessibilityWindowInfo?> {
    /**
     * Comparing o1 against o reverses the natural order, so a window on layer 5 sorts before one
     * on layer 2.
     */
    override fun compare(o: AccessibilityWindowInfo?, o1: AccessibilityWindowInfo?): Int = o1!!.layer.compareTo(o!!.layer)
}
