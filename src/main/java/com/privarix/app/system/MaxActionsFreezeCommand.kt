/*
 * Builds a pm command that disables a package for user 0 when freeze is set, and otherwise
 * re-enables it.
 */
package com.privarix.app.system

internal class MaxActionsFreezeCommand(private val freeze: Boolean) : (String) -> String {
    override fun invoke(pkg: String) =
        if (freeze) "pm disable-user --user 0 ${ShizukuShell.q(pkg)}"
        else "pm enable ${ShizukuShell.q(pkg)}"
}
