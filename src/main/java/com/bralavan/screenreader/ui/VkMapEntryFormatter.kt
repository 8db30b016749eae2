/*
 * Serves as the joinToString transform in VkMapChoice, so two entries are stored as "a=b;c=d".
 */
package com.bralavan.screenreader.ui

/** Formats one "vk_map" entry as key=value. */
internal object VkMapEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        val k = entry.key
        val v = entry.value

        return k + ("=" + v)
    }
}
