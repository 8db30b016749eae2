/*
 * Builds an am force-stop shell command for a package, with its name quoted.
 */
package com.privarix.app.system

internal object ForceStopCommand : (String) -> String {
    override fun invoke(pkg: String) = "am force-stop ${ShizukuShell.q(pkg)}"
}
