/*
 * Holds the editing state of one rule in a single StateFlow and turns each UI edit into an
 * immutable copy of that state. load fills the state from the repository, while the init block
 * keeps the launchable app list and the other stored rules in it. Edits to actions, conditions,
 * trigger, variables and options update the state and then call autosave; the name, enabled and
 * gesture setters only change the state. autosave, save and saveIfNamed all write the same fields
 * under saveMutex, and autosave and saveIfNamed store the returned id so that later saves pass it
 * back.
 */
package com.privarix.app.ui.rule

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.ConditionLogic
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.Variable
import com.privarix.app.data.model.VolumeSequence
import com.privarix.app.data.repository.RuleRepository
import com.privarix.app.engine.ProgramEdit
import com.privarix.app.engine.TimeScheduler
import com.privarix.app.util.AppListHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EditRuleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This requires the Application to be a PrivaRixApp, or the cast throws.
     */
    private val repo = (application as PrivaRixApp).ruleRepository
    /**
     * Every mutation goes through update, which applies its copy atomically even when several
     * coroutines change the state at once.
     */
    private val _state = MutableStateFlow(EditRuleUiState())
    val state = _state.asStateFlow()

    // Serialises saves so autosave and explicit saves never interleave.
    private val saveMutex = Mutex()

    init {
        viewModelScope.launch {
            // Loaded once when the view model is created and not refreshed afterwards.
            val apps = AppListHelper.listLaunchableApps(getApplication())
            _state.update { it.copy(apps = apps) }
        }
        // Keep the list of OTHER rules in the editor state.
        // Excludes the rule currently being edited.
        viewModelScope.launch {
            // Collects for the life of viewModelScope and filters against the id held at each
            // emission; while that id is 0, no rule is filtered out.
            repo.observeAll().collect { all ->
                _state.update { s ->
                    s.copy(rules = all.filterNot { it.id == s.id && s.id != 0L })
                }
            }
        }
    }

    fun load(ruleId: Long?) {
        // A null id leaves the state at its defaults, as used for a new rule.
        if (ruleId == null) return
        viewModelScope.launch {
            // An id with no stored rule leaves the state unchanged.
            val rule = repo.getById(ruleId) ?: return@launch
            var actions = repo.parseActions(rule)
            val topLevel = repo.parseConditions(rule)
            // Rule-level conditions are copied onto every action when no action has its own.
            if (topLevel.isNotEmpty() && actions.all { it.resolvedConditions().isEmpty() }) {
                actions = actions.map { action ->
                    action.copy(conditions = topLevel)
                }
            }
            // A parsable sequence wins, then a named gesture, then VOLUME_UP_TRIPLE_PRESS. So a
            // stored value that is neither falls back to that default with an empty sequence.
            val seq = VolumeSequence.parse(rule.gestureType)
            _state.update {
                it.copy(
                    id = rule.id,
                    name = rule.name,
                    gesture = seq?.let { GestureType.VOLUME_SEQUENCE }
                        ?: (GestureType.fromName(rule.gestureType) ?: GestureType.VOLUME_UP_TRIPLE_PRESS),
                    sequence = seq ?: emptyList(),
                    actions = actions,
                    enabled = rule.enabled,
                    triggerConfig = repo.parseTrigger(rule),
                    localVars = repo.parseLocalVars(rule),
                    options = repo.parseOptions(rule)
                )
            }
        }
    }

    fun setName(name: String) = _state.update { it.copy(name = name) }
    fun setEnabled(enabled: Boolean) = _state.update { it.copy(enabled = enabled) }
    /**
     * Clearing the sequence keeps a custom key list only alongside VOLUME_SEQUENCE, because
     * setSequence and load set the two together.
     */
    fun setGesture(type: GestureType) =
        _state.update { it.copy(gesture = type, sequence = emptyList()) }

    fun setSequence(keys: List<Int>) {
        // A key list that matches a named gesture is stored as that gesture with no sequence; an
        // invalid list leaves the state untouched.
        when (val resolved = VolumeSequence.resolve(keys)) {
            is VolumeSequence.Resolved.Existing -> setGesture(resolved.type)
            is VolumeSequence.Resolved.Sequence -> _state.update {
                it.copy(sequence = resolved.keys, gesture = GestureType.VOLUME_SEQUENCE)
            }
            is VolumeSequence.Resolved.Invalid -> Unit
        }
    }

    // Persists the current rule in the background after a mutation, as long as
    // it has a name, and records the resulting id and save time.
    private fun autosave() {
        // The early check only avoids launching a coroutine; the check inside the lock is the one
        // that decides.
        if (_state.value.name.isBlank()) return
        viewModelScope.launch {
            saveMutex.withLock {
                // Reading inside the lock picks up the id stored by any save that finished first,
                // so a new rule is not inserted twice.
                val s = _state.value
                // The name may have been cleared while this coroutine waited for the lock.
                if (s.name.isBlank()) return@withLock
                val newId = repo.save(
                    s.id, s.triggerKey, s.name, s.actions, emptyList(),
                    s.enabled, s.triggerConfig, s.localVars, s.options
                )
                // Each write is followed by rescheduling all time schedules, so they reflect the
                // stored rule.
                TimeScheduler.rescheduleAll(getApplication())
                _state.update {
                    it.copy(
                        id = newId,
                        autoSavedAt = System.currentTimeMillis()
                    )
                }
            }
        }
    }

    // Applies [transform] to the action at [index] (ignored when out of range),
    // then autosaves.
    private fun editAction(index: Int, transform: (GestureAction) -> GestureAction) {
        _state.update {
            // An out-of-range index keeps the state, but autosave below still runs.
            if (index !in it.actions.indices) return@update it
            val list = it.actions.toMutableList()
            list[index] = transform(list[index])
            it.copy(actions = list)
        }
        autosave()
    }

    /**
     * Pads or trims groupLogic to groupCount() entries, filling gaps with AND. Example:
     * groupCount() 3 with ["OR"] gives ["OR", "AND", "AND"].
     */
    private fun GestureAction.normalizedGroupLogic(): MutableList<String> = MutableList(groupCount()) { index ->
        groupLogic?.getOrNull(index) ?: "AND"
    }

    fun setTopLogic(index: Int, logic: ConditionLogic) {
        editAction(index) {
            // Normalising here keeps groupLogic the same length as the group count after every
            // edit.
            it.copy(logic = logic.name, groupLogic = it.normalizedGroupLogic())
        }
    }

    fun addConditionGroup(index: Int) {
        editAction(index) {
            val groups = it.normalizedGroupLogic()
            groups += "AND"
            // The new group starts as AND, and a missing top-level logic also defaults to AND.
            it.copy(logic = it.logic ?: "AND", groupLogic = groups)
        }
    }

    fun setGroupLogic(index: Int, group: Int, logic: ConditionLogic) {
        editAction(index) {
            val groups = it.normalizedGroupLogic()
            // An out-of-range group is ignored, though the normalised list is still written back.
            if (group in groups.indices) groups[group] = logic.name
            it.copy(groupLogic = groups)
        }
    }

    fun addActionCondition(index: Int, type: ConditionType, param: String = "", group: Int = 0) {
        editAction(index) {
            val groups = it.normalizedGroupLogic()
            // Clamps the target group. Example: group 5 with 2 groups lands in group 1. This needs
            // groupCount() to be at least 1, since coerceIn throws on an empty range.
            val safeGroup = group.coerceIn(0, groups.size - 1)
            it.copy(
                conditions = it.resolvedConditions() + DeviceCondition(type = type, param = param, group = safeGroup),
                groupLogic = groups
            )
        }
    }

    fun addActionConditionFull(index: Int, condition: DeviceCondition, group: Int = 0) {
        editAction(index) {
            val groups = it.normalizedGroupLogic()
            val safeGroup = group.coerceIn(0, groups.size - 1)
            it.copy(
                conditions = it.resolvedConditions() + condition.copy(group = safeGroup),
                groupLogic = groups
            )
        }
    }

    fun removeActionCondition(index: Int, conditionIndex: Int) {
        editAction(index) {
            val list = it.resolvedConditions().toMutableList()
            // An out-of-range condition index removes nothing.
            if (conditionIndex in list.indices) list.removeAt(conditionIndex)
            it.copy(conditions = list, groupLogic = it.normalizedGroupLogic())
        }
    }

    fun removeConditionGroup(index: Int, group: Int) {
        editAction(index) {
            val groups = it.normalizedGroupLogic()
            // The last remaining group is never removed, and an unknown group leaves the action as
            // it was.
            if (groups.size <= 1 || group !in groups.indices) return@editAction it
            groups.removeAt(group)
            // Drops the removed group's conditions and shifts later groups down. Example: removing
            // group 1 of 3 deletes group-1 conditions, and group 2 becomes group 1.
            val compact = it.resolvedConditions()
                .filterNot { condition -> condition.group == group }
                .map { condition ->
                    if (condition.group > group) condition.copy(group = condition.group - 1) else condition
                }
            it.copy(conditions = compact, groupLogic = groups)
        }
    }

    fun addAction(draft: ActionDraft) {
        // applyTo(null) builds a fresh action from the draft.
        _state.update { it.copy(actions = ProgramEdit.append(it.actions, draft.applyTo(null))) }
        autosave()
    }

    fun updateAction(index: Int, draft: ActionDraft) {
        _state.update {
            if (index !in it.actions.indices) return@update it
            val list = it.actions.toMutableList()
            // The draft is applied over the existing action instead of null.
            list[index] = draft.applyTo(list[index])
            it.copy(actions = list)
        }
        autosave()
    }

    fun moveAction(index: Int, delta: Int) {
        _state.update {
            val t = index + delta
            // Both the source and the target must be valid indices, so a move past either end does
            // nothing.
            if (index !in it.actions.indices || t !in it.actions.indices) return@update it
            val list = it.actions.toMutableList()
            // Removing first and then inserting at t puts the action at t. Example: index 0, delta
            // 2 on [A, B, C, D] gives [B, C, A, D].
            list.add(t, list.removeAt(index))
            it.copy(actions = list)
        }
        autosave()
    }

    fun removeAction(index: Int) {
        _state.update { it.copy(actions = ProgramEdit.remove(it.actions, index)) }
        autosave()
    }

    /** Inserts [draft] just before the End that closes the block opening at [blockIndex]. */
    fun addInside(blockIndex: Int, draft: ActionDraft) {
        _state.update { s ->
            val end = ProgramEdit.matchingEnd(s.actions, blockIndex)
            // A negative result from matchingEnd means no closing End was found, so nothing is
            // inserted, though autosave still runs.
            if (end < 0) s else s.copy(
                actions = ProgramEdit.insertAt(s.actions, end, draft.applyTo(null))
            )
        }
        autosave()
    }

    /** Appends recorded actions to the end of the rule. */
    fun addRecorded(actions: List<GestureAction>) {
        if (actions.isEmpty()) return
        // Appended as given, without passing through ProgramEdit.
        _state.update { it.copy(actions = it.actions + actions) }
        autosave()
    }

    fun setTriggerConfig(config: TriggerConfig) {
        _state.update { it.copy(triggerConfig = config) }
        autosave()
    }

    fun setLocalVars(vars: List<Variable>) {
        _state.update { it.copy(localVars = vars) }
        autosave()
    }

    fun setOptions(options: RuleOptions) {
        _state.update { it.copy(options = options) }
        autosave()
    }

    fun save() {
        // Unnamed rules are not saved, and saved is not set.
        if (_state.value.name.isBlank()) return
        viewModelScope.launch {
            saveMutex.withLock {
                val s = _state.value
                repo.save(
                    s.id, s.triggerKey, s.name, s.actions, emptyList(), s.enabled,
                    s.triggerConfig, s.localVars, s.options
                )
                TimeScheduler.rescheduleAll(getApplication())
            }
            // Set after the lock is released, so it follows the completed write.
            _state.update { it.copy(saved = true) }
        }
    }

    /** Same as [save] but calls [onDone] once the rule has been persisted.
     *  For unnamed rules [onDone] fires immediately without touching the database. */
    fun saveIfNamed(onDone: () -> Unit) {
        // Runs onDone synchronously, before returning.
        if (_state.value.name.isBlank()) {
            onDone()
            return
        }
        viewModelScope.launch {
            saveMutex.withLock {
                val s = _state.value
                val newId = repo.save(
                    s.id, s.triggerKey, s.name, s.actions, emptyList(), s.enabled,
                    s.triggerConfig, s.localVars, s.options
                )
                TimeScheduler.rescheduleAll(getApplication())
                // Storing the id means a later save updates this rule instead of adding another.
                _state.update { it.copy(id = newId) }
            }
            // Runs outside the lock, only after the write and rescheduling have completed.
            onDone()
        }
    }
}
