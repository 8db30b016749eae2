/*
 * Resolves an id to an accessibility node by deferring to the service's node lookup.
 */
package com.bralavan.screenreader.service

import android.view.accessibility.AccessibilityNodeInfo

internal class ReaderStartNode(private val service: ReaderService) : (Long) -> AccessibilityNodeInfo? {

    override fun invoke(p1: Long) = service.node(p1)
}
