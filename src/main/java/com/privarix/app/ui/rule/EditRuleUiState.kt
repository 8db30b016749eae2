/*
 * Immutable editor state for one rule: its trigger, actions, options and lookup lists, plus
 * triggerKey, which derives the key for the current trigger.
 */
package com.privarix.app.ui.rule

import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.Rule
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.Variable
import com.privarix.app.data.model.VolumeSequence
import com.privarix.app.util.InstalledApp

/**
 * Every field has a default, so EditRuleUiState() is a blank new rule with id 0, and all fields
 * are val, so changes mean making copies.
 */
data class EditRuleUiState(
    val id: Long = 0L,
    val name: String = "",
    val gesture: GestureType = GestureType.VOLUME_UP_TRIPLE_PRESS,
    val sequence: List<Int> = emptyList(),        // VOLUME_SEQUENCE 时使用
    val actions: List<GestureAction> = emptyList(),
    val enabled: Boolean = true,
    val apps: List<InstalledApp> = emptyList(),  // 已安装 App 列表
    val saved: Boolean = false,
    val autoSavedAt: Long = 0L,
    val triggerConfig: TriggerConfig = TriggerConfig(),
    val localVars: List<Variable> = emptyList(),
    val options: RuleOptions = RuleOptions(),         // 规则级开关
    val rules: List<Rule> = emptyList(),
) {
    /** 当前触发器 key (手势名，或非空音量序列的 key) */
    val triggerKey: String get() =
        if (gesture == GestureType.VOLUME_SEQUENCE && sequence.isNotEmpty())
            /**
             * Only a non-empty VOLUME_SEQUENCE uses the sequence key; with sequence [] it falls
             * back to gesture.name, giving "VOLUME_SEQUENCE".
             */
            VolumeSequence.key(sequence)
        else gesture.name
}
