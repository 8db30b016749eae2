package com.privarix.app.system

/**
 * Edits a colon-separated list of accessibility service components as a
 * plain string.
 *
 * ```
 *   com.foo/.A11yService:com.bar/.TypeTicker
 * ```
 *
 * Everything here is a pure function of its string arguments.
 *
 *  1. The list is split on `:`. A value containing spaces or newlines is
 *     refused rather than taken apart. An edited value is only produced if
 *     every entry of the original is still present unchanged in the output,
 *     which [edit] checks.
 *
 *  2. A class name starting with `.` is shorthand for the package: an entry
 *     of `com.bar/.TypeTicker` reads as the same `com.bar/com.bar.TypeTicker`
 *     written in full. Both sides are normalised to the full form before
 *     comparing.
 */
object A11yServiceList {

    /** A `pkg/.Class` shape check. */
    private val COMPONENT = Regex("^[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*/\\.?[A-Za-z0-9_$]+(\\.[A-Za-z0-9_$]+)*$")

    sealed class Edit {
        data class Ok(val newValue: String, val changed: Boolean, val enabledAfter: Boolean) : Edit()
        data class Refused(val reason: Reason, val detail: String = "") : Edit()
    }

    enum class Reason { BAD_LIST, BAD_COMPONENT, PROTECTED }

    /** The entries of the list, or null if it cannot be parsed safely. */
    fun parse(raw: String): List<String>? {
        val value = raw.trim()
        // A blank value or the literal "null" means no services are enabled, not a parse failure.
        if (value.isEmpty() || value == "null") return emptyList()
        // Real entries never contain whitespace. If this one does, it is
        // refused outright rather than taken apart.
        if ('\n' in value || ' ' in value) return null
        // Empty pieces from "::" or a leading or trailing colon are dropped, so they never reach
        // the output.
        val parts = value.split(':').filter { it.isNotEmpty() }
        return if (parts.all { COMPONENT.matches(it) }) parts else null
    }

    /** `com.foo/.A11y` and `com.foo/com.foo.A11y` are the same service. */
    fun normalize(c: String): String {
        val slash = c.indexOf('/')
        // With no slash, or one at the start, there is no package to expand, so the entry is
        // compared as written.
        if (slash <= 0) return c
        val pkg = c.substring(0, slash)
        val cls = c.substring(slash + 1)
        // For example "com.bar/.TypeTicker" becomes "com.bar/com.bar.TypeTicker"; a class without
        // a leading dot is returned unchanged.
        return if (cls.startsWith(".")) "$pkg/$pkg$cls" else c
    }

    fun contains(list: List<String>, component: String): Boolean {
        val target = normalize(component)
        return list.any { normalize(it) == target }
    }

    /**
     * Enable or disable [component] (toggle it when [enabled] is null),
     * preserving every other entry *exactly as it was written*.
     *
     * [keep] is our own component; disabling it is refused.
     */
    fun edit(raw: String, component: String, enabled: Boolean?, keep: String): Edit {
        val services = parse(raw) ?: return Edit.Refused(Reason.BAD_LIST, raw.take(200))
        if (!COMPONENT.matches(component)) return Edit.Refused(Reason.BAD_COMPONENT, component)

        val currently = contains(services, component)
        // With enabled null this toggles, so a component already present is being disabled.
        val enabledAfter = enabled ?: !currently
        if (!enabledAfter && normalize(component) == normalize(keep)) {
            return Edit.Refused(Reason.PROTECTED, component)
        }

        val after = when {
            // Append, never rebuild: every other entry keeps its place and spelling.
            enabledAfter && !currently -> services + component
            // Removes every spelling of the component, short or full, so a duplicate listed both
            // ways is dropped together.
            !enabledAfter && currently -> services.filterNot { normalize(it) == normalize(component) }
            else -> services
        }

        // Proves that nothing we were not asked to change has been lost.
        val touched = services.filter { normalize(it) == normalize(component) }
        // An entry counts as lost only if it vanished without matching the component; removing
        // every spelling of the component itself is allowed.
        val broke = services.any { it !in after && it !in touched }
        check(!broke) { "lost an entry" }
        check(!(contains(services, keep) && !contains(after, keep))) { "lost our own service" }

        // changed is false when the component was already in the requested state, leaving the
        // value as it was.
        return Edit.Ok(after.joinToString(":"), after != services, enabledAfter)
    }
}
