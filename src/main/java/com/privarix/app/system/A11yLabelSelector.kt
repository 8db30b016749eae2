/*
 * Selector that returns an accessibility service's label, usable as a sort key.
 */
package com.privarix.app.system

internal object A11yLabelSelector : (SystemActions.A11yService) -> Comparable<*> {
    override fun invoke(it: SystemActions.A11yService) = it.label
}
