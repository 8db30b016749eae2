/*
 * Formats one validator issue as a single line of code, rule, action and detail.
 */
package com.privarix.app.ai

import com.privarix.app.engine.RuleJson

internal val IssueSummary = { issue: RuleJson.Issue ->
    "${issue.code} rule=${issue.rule} action=${issue.action} ${issue.detail}"
}
