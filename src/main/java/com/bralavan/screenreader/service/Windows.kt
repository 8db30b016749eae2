/*
 * Keeps one NodeTable per window id in a volatile array that is replaced whole, never edited, so
 * readers always see a complete array.
 */
package com.bralavan.screenreader.service

// The live tables, one per window. The slot list is copy-on-write: lookups
// scan an immutable array, mutations swap in a fresh one.
class Windows {
    @Volatile
    private var slots: Array<Slot> = emptyArray()

    fun get(id: Int): NodeTable? =
        slots.firstOrNull { it.id == id }?.table

    /**
     * Creates and registers an empty table the first time an id is seen.
     */
    fun getOrPut(id: Int): NodeTable = get(id) ?: NodeTable().also { table ->
        slots = slots + Slot(id, table)
    }

    // Swaps in the new table for the window in a single assignment.
    fun replace(id: Int, table: NodeTable) {
        slots = slots.filterNot { it.id == id }.toTypedArray() + Slot(id, table)
    }

    fun retain(alive: Set<Int>) {
        slots = slots.filter { it.id in alive }.toTypedArray()
    }

    class Slot(val id: Int, val table: NodeTable)
}
