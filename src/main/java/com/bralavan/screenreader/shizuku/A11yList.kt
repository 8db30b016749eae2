package com.bralavan.screenreader.shizuku

// Edits the list of enabled accessibility services. Everything that reaches this object is
// a closed action plus a COMPONENT NAME, and a component name is a string with a small,
// known character set: letters, digits, dots, a slash, underscore, dollar. So the list is
// checked against a whitelist, edited here in plain JVM, and handed back as one complete
// target text.
//
// Our OWN component can never be removed, only switched on: an edit that would turn it
// off is refused.
object A11yList {

    sealed class Edit {
        /** changed may be false when the item was already in the asked-for state. */
        data class Ok(val newValue: String, val changed: Boolean, val enabledAfter: Boolean) : Edit()
        data class Refused(val reason: Reason, val detail: String = "") : Edit()
    }

    enum class Reason { BAD_LIST, BAD_COMPONENT, PROTECTED }

    private val COMPONENT = Regex("^[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*/\\.?[A-Za-z0-9_\$]+(\\.[A-Za-z0-9_\$]+)*\$")

    /** Expands the short form "pkg/.Cls" to "pkg/pkg.Cls"; anything else is returned as is. */
    fun normalize(c: String): String {
        val s = c.indexOf('/')
        // No slash (-1) or a slash at index 0 means there is no package to expand with.
        if (s <= 0) return c
        val pkg = c.substring(0, s)
        val cls = c.substring(s + 1)
        // Example: "com.a/.Svc" becomes "com.a/com.a.Svc"; a class without a leading dot is
        // already full and stays unchanged.
        return if (cls.startsWith(".")) "$pkg/$pkg$cls" else c
    }

    fun contains(list: List<String>, component: String): Boolean =
        list.any { normalize(it) == normalize(component) }

    /** Parses a raw colon-separated services value; null when it is not a valid list. */
    fun parse(raw: String): List<String>? {
        val t = raw.trim()
        // A blank or literal "null" setting counts as an empty list, so the first edit can still
        // add to it.
        if (t.isEmpty() || t == "null") return emptyList()
        // A real list is colon separated on ONE line. Anything else is not a list and we
        // will not guess what the user meant.
        if (t.contains('\n') || t.contains(' ')) return null
        // Empty pieces from "::" or a trailing colon are dropped, so they vanish from the
        // rewritten value.
        val parts = t.split(':').filter { it.isNotEmpty() }
        if (parts.any { !COMPONENT.matches(it) }) return null
        return parts
    }

    /**
     * enabled=null toggles; otherwise it is driven there. Returns the COMPLETE new list.
     * ownService is the one component this will never take off.
     */
    fun edit(raw: String, component: String, enabled: Boolean?, ownService: String): Edit {
        // Only the first 200 characters of a bad value go into the refusal detail.
        val list = parse(raw) ?: return Edit.Refused(Reason.BAD_LIST, raw.take(200))
        if (!COMPONENT.matches(component)) return Edit.Refused(Reason.BAD_COMPONENT, component)

        val present = contains(list, component)
        val wantOn = enabled ?: !present

        // Checked before building the list, so a toggle (enabled=null) of our own present service
        // is refused rather than turning it off.
        if (!wantOn && normalize(component) == normalize(ownService))
            return Edit.Refused(Reason.PROTECTED, component)

        val next = when {
            // The component is appended exactly as given, not in normalized form.
            wantOn && !present  -> list + component
            !wantOn && present  -> list.filterNot { normalize(it) == normalize(component) }
            else                -> list
        }

        // Paranoid assertions for a failure that must be impossible: the edit either adds one
        // entry, removes its own match, or changes nothing.
        val removed = list.filter { normalize(it) == normalize(component) }
        // Every original entry must survive in next unless it matched the component; removal
        // compares normalized forms, so "pkg/.Cls" and "pkg/pkg.Cls" are dropped together.
        if (list.any { it !in next && it !in removed }) throw IllegalStateException("lost an entry")
        if (contains(list, ownService) && !contains(next, ownService))
            throw IllegalStateException("lost our own service")

        return Edit.Ok(
            newValue = next.joinToString(":"),
            changed = next != list,
            enabledAfter = wantOn,
        )
    }
}
