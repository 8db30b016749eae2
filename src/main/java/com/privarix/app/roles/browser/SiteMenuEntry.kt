package com.privarix.app.roles.browser

/** One item a site script contributes to the custom site menu. */
data class SiteMenuEntry(
    val id: String,
    val label: String,
    val enabled: Boolean,
    /** What to do when the entry is activated. */
    val action: () -> Unit,
)
