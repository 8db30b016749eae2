/*
 * Backs the home screen's rule list by exposing stored rules as a StateFlow, letting the UI enable
 * or delete rules, reporting the accessibility service state and building display summaries for
 * rule cards. Toggling and deleting each write to the repository first and then reschedule all
 * timers, in that order, inside one coroutine.
 */
package com.privarix.app.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.Rule
import com.privarix.app.data.model.VolumeSequence
import com.privarix.app.data.repository.RuleRepository
import com.privarix.app.engine.TimeScheduler
import com.privarix.app.util.AccessibilityUtils
import com.privarix.app.util.L10n
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val repo: RuleRepository = (application as PrivaRixApp).ruleRepository

    /**
     * Collection stays active for 5 seconds after the last subscriber leaves, so a brief gap such
     * as a rotation does not restart it; the list is empty until the first emission.
     */
    val rules: StateFlow<List<Rule>> = repo.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun toggleRule(id: Long, enabled: Boolean) {
        viewModelScope.launch {
            repo.setEnabled(id, enabled)
            // Runs only after setEnabled returns, because both calls share one sequential
            // coroutine.
            TimeScheduler.rescheduleAll(getApplication())
        }
    }

    fun deleteRule(id: Long) {
        viewModelScope.launch {
            repo.delete(id)
            TimeScheduler.rescheduleAll(getApplication())
        }
    }

    fun isServiceEnabled(): Boolean = AccessibilityUtils.isServiceEnabled(getApplication())

    fun openAccessibility() = AccessibilityUtils.openAccessibilitySettings(getApplication())

    /** 把规则的动作 + 触发条件 各自汇总成可读标签。 */
    fun summary(rule: Rule): RuleSummary {
        val ctx = getApplication<Application>()
        // A parse failure becomes an empty list, so a malformed rule still yields a card rather
        // than throwing.
        val actions = try { repo.parseActions(rule) } catch (e: Exception) { emptyList<GestureAction>() }
        val constraints = try { repo.parseConditions(rule) } catch (e: Exception) { emptyList<DeviceCondition>() }
        // 触发条件 = 规则级 constraints + 每个动作里各自携带的 conditions，合并去重
        val allConditions = (constraints + actions.flatMap { it.resolvedConditions() })
            .distinctBy { Triple(it.type, it.required, it.param) }
        return RuleSummary(
            trigger = VolumeSequence.triggerLabel(ctx, rule.gestureType),
            actions = actions.map { it.title(ctx) },
            constraints = allConditions.map { c ->
                val base = L10n.str(ctx, c.type.labelRes)
                // A condition whose required flag is false shows its label inside the negation
                // string; a required one shows the bare label.
                if (c.required) base else L10n.str(ctx, R.string.rules_cond_not, base)
            }
        )
    }

}
