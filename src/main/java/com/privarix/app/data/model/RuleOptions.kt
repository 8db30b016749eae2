/*
 * Holds two per-rule on/off options, both false unless set.
 */
package com.privarix.app.data.model

data class RuleOptions(
    val allowShell: Boolean = false,
    val allowAutoReply: Boolean = false,
)
