package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

/**
 * Sets or clears the type mapped to [key] in the "vk_map" setting.
 * Choice 0 clears it; any other choice stores the name of `types[choice - 1]`.
 */
internal class VkMapChoice(
    private val more: More,
    private val key: String,
    private val types: List<Catalog.Type>,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        val m = more.vkMap()
        if (which == 0) {
            m.remove(key)
        } else {
            // Index 0 of the menu is the clear option, so each type sits one place above its
            // position in the list.
            m[key] = types[which - 1].name
        }

        Core.set(
            "vk_map",
            m.entries.joinToString(";", transform = VkMapEntryFormatter),
        )
        more.activity.show()
    }
}
