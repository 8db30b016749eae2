/*
 * Carries an editable copy of a gesture action's fields. from builds a draft from a stored action,
 * and applyTo writes the draft back onto a base action, adjusting the label and delay on the way.
 */
package com.privarix.app.ui.rule

import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.NotifButton

/** Draft of an action while it is being edited. */
data class ActionDraft(
    val type: ActionType,
    val param: String = "",
    val label: String = "",
    val delayMs: Long = 0L,
    // Advanced action fields — preserved across apply so editing a click's
    // delay doesn't silently wipe a hold's duration.
    val mode: String? = null,
    val target: String? = null,
    val value: Int? = null,
    val timeoutMs: Long? = null,
    val extra: String? = null,
    val buttons: List<NotifButton>? = null,
) {
    /**
     * Fields the draft lacks keep base's values through copy. With a null base, a new action of
     * the draft's type is the start.
     */
    fun applyTo(base: GestureAction?): GestureAction {
        val src = base ?: GestureAction(type = type)
        // Delay is clamped to 0–5000 ms, so 7000 becomes 5000 and -20 becomes 0. The label is
        // stored empty when the type's labelIsTypeName is set.
        return src.copy(
            type = type,
            param = param,
            displayLabel = if (type.labelIsTypeName) "" else label,
            delayMs = delayMs.coerceIn(0L, 5000L),
            mode = mode,
            target = target,
            value = value,
            timeoutMs = timeoutMs,
            extra = extra,
            buttons = buttons,
        )
    }

    companion object {
        /**
         * The delay comes from delay() rather than a raw field, and every advanced field is copied
         * across so applyTo can return it unchanged.
         */
        fun from(a: GestureAction) = ActionDraft(
            type = a.type,
            param = a.param,
            label = a.displayLabel,
            delayMs = a.delay(),
            mode = a.mode,
            target = a.target,
            value = a.value,
            timeoutMs = a.timeoutMs,
            extra = a.extra,
            buttons = a.buttons,
        )
    }
}
