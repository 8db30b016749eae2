package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

/**
 * Adds the component [comp] to the ':'-separated "a11y_restore_extra" list
 * unless it is already there.
 */
internal class RestoreExtraAdder(
    private val more: More,
) : (String) -> Unit {
    override fun invoke(comp: String) {
        val raw = Core.get("a11y_restore_extra")
        // Empty parts are dropped, so an empty setting or doubled separators do not leave blank
        // entries.
        val parts = raw.split(':')
        val nonEmpty = parts.filter { it.isNotEmpty() }
        val list = nonEmpty.toMutableList()
        // Adding a component that is already listed keeps it once but still rewrites the setting.
        if (!list.contains(comp)) {
            list.add(comp)
        }

        Core.set("a11y_restore_extra", list.joinToString(":"))
        more.activity.show()
    }
}
