package com.privarix.app.ui.home

/** 规则卡片上展示的可读汇总：触发 + 动作 + 触发条件。 */
data class RuleSummary(
    val trigger: String,
    val actions: List<String>,
    val constraints: List<String>
)
