/*
 * Each function only reads or assigns the value of the MutableState passed to it. The caller owns
 * that state, so a write here is seen by every composable reading it and triggers their
 * recomposition. Several names perform the same assignment: setParam, setParamState and
 * setParamValue write one slot, the three label setters write another, and setTypeMenuExpanded and
 * setTypeExpanded both write the type-menu flag.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.ActionType
import com.privarix.app.util.PickedContact

// Reads and writes of the editor's remembered states, under the names its fragments call them.

/** AddOrEditActionDialog: the action type. */
internal fun currentType(typeDelegate: MutableState<ActionType>): ActionType = typeDelegate.value
/**
 * Only the type changes here; the param and label states are separate and keep their values.
 */
internal fun setType(typeDelegate: MutableState<ActionType>, type: ActionType) {
    typeDelegate.value = type
}
/**
 * Returns the same value as currentType.
 */
internal fun typeValue(typeDelegate: MutableState<ActionType>): ActionType = typeDelegate.value

/** AddOrEditActionDialog: the param and label fields. */
internal fun setParam(paramDelegate: MutableState<String>, param: String) {
    paramDelegate.value = param
}
internal fun setLabel(labelDelegate: MutableState<String>, label: String) {
    labelDelegate.value = label
}
/**
 * Readers return the current string as stored, an empty string included.
 */
internal fun paramValue(paramDelegate: MutableState<String>): String = paramDelegate.value
internal fun labelValue(labelDelegate: MutableState<String>): String = labelDelegate.value
internal fun setParamState(paramDelegate: MutableState<String>, param: String) {
    paramDelegate.value = param
}
internal fun setLabelState(labelDelegate: MutableState<String>, label: String) {
    labelDelegate.value = label
}
internal fun setParamValue(paramDelegate: MutableState<String>, param: String) {
    paramDelegate.value = param
}
internal fun setLabelValue(labelDelegate: MutableState<String>, label: String) {
    labelDelegate.value = label
}

/** AddOrEditActionDialog: the app menu, the type menu and the in-app contact list. */
internal fun setAppExpanded(appExpandedDelegate: MutableState<Boolean>, expanded: Boolean) {
    appExpandedDelegate.value = expanded
}
/**
 * Reads the flag that both setTypeMenuExpanded and setTypeExpanded write.
 */
internal fun isTypeMenuExpanded(typeExpandedDelegate: MutableState<Boolean>): Boolean = typeExpandedDelegate.value
internal fun setTypeMenuExpanded(typeExpandedDelegate: MutableState<Boolean>, expanded: Boolean) {
    typeExpandedDelegate.value = expanded
}
internal fun setTypeExpanded(typeExpandedDelegate: MutableState<Boolean>, expanded: Boolean) {
    typeExpandedDelegate.value = expanded
}
internal fun setShowInAppContactsState(showDelegate: MutableState<Boolean>, show: Boolean) {
    showDelegate.value = show
}
/**
 * The given list replaces the previous one whole; an empty list is stored like any other.
 */
internal fun setContactListState(contactListDelegate: MutableState<List<PickedContact>>, contacts: List<PickedContact>) {
    contactListDelegate.value = contacts
}

/** EditRuleScreen: the condition test result, the open action menu, the options and add dialogs. */
internal fun setCondTestState(condTestDelegate: MutableState<String?>, result: String?) {
    // null is a valid value for this state and is stored as is.
    condTestDelegate.value = result
}
/**
 * No range check is made here, so any Int, including a negative one, is stored.
 */
internal fun setActionMenuIndexState(actionMenuIndexDelegate: MutableState<Int>, index: Int) {
    actionMenuIndexDelegate.value = index
}
internal fun setMoreState(moreDelegate: MutableState<Boolean>, more: Boolean) {
    moreDelegate.value = more
}
internal fun setShowAddActionState(showAddActionDelegate: MutableState<Boolean>, show: Boolean) {
    showAddActionDelegate.value = show
}

/** GestureDropdown's menu and the condition picker's group. */
internal fun setGestureDropdownExpanded(expandedDelegate: MutableState<Boolean>, expanded: Boolean) {
    expandedDelegate.value = expanded
}
/**
 * The group number is stored unchecked; callers decide which values mean something.
 */
internal fun setPickerGroup(pickerGroupDelegate: MutableState<Int>, group: Int) {
    pickerGroupDelegate.value = group
}
