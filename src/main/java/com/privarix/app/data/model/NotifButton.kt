package com.privarix.app.data.model

// Notification button bound to a rule.
data class NotifButton(
    val label: String = "",
    val ruleId: Long = 0,       // bound rule ID
    val ruleName: String = "",  // bound rule name
)
