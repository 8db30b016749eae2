/*
 * Holds eight values, five strings and three integers, with value-based equality and copy() from
 * the data class.
 */
package com.privarix.app.lightning

data class LtIntent(
        val act: String,
        val state: String,
        val value: Int,
        val rel: Int,
        val stream: String,
        val slot: String,
        val extra: String,
        val conf: Int,
)
