/*
 * Marks an entry stale when its value trails now by more than 15000; now 20000 with value 5000 is
 * exactly 15000 and stays fresh.
 */
package com.bralavan.screenreader.service

internal class ProgressStaleCheck(private val now: Long) : (Map.Entry<String, Long>) -> Boolean {
    override fun invoke(e: Map.Entry<String, Long>): Boolean = now - e.value > 15_000
}
