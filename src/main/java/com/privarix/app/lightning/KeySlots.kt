/*
 * Declares named string slots that can be read, stored and removed.
 */
package com.privarix.app.lightning

interface KeySlots {
    operator fun get(name: String): String?
    fun put(name: String, value: String)
    fun remove(name: String)
    /**
     * True whenever get returns non-null, even for blank values.
     */
    fun has(name: String): Boolean = get(name) != null
}
