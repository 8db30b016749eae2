/*
 * Turns accessibility events into a list of rule actions while a recording is on. start resets the
 * buffer and raises the recording flag, onEvent adds actions only while that flag is set, and stop
 * lowers it and returns a copy of the buffer. All three are synchronized on the object, so events
 * from the service cannot interleave with start or stop.
 */
package com.privarix.app.engine

import android.view.accessibility.AccessibilityEvent
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.service.A11yEvents
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Records what the user does on screen into rule actions: switching to another app becomes
 * OPEN_APP, a click or long click on an element with text becomes a UI_INTERACTION on that text.
 * The accessibility service feeds it every event ([onEvent]); while [recording] it asks for the
 * click events too (A11yEvents.RECORDER).
 */
object UiRecorder {
    private val _recording = MutableStateFlow(false)
    val recording: StateFlow<Boolean> = _recording.asStateFlow()

    private val actions = ArrayList<GestureAction>()
    private var lastPkg: String? = null
    private var ownPkg: String? = null

    /** Starts a new recording; events from [ownPackage] (the editor itself) are left out. */
    @Synchronized
    fun start(ownPackage: String) {
        actions.clear()
        lastPkg = null
        ownPkg = ownPackage
        _recording.value = true
        // A refresh follows every change of the flag so that the wanted event types match the new
        // state.
        A11yEvents.INSTANCE.refresh()
    }

    /** Ends the recording and returns its actions. */
    @Synchronized
    fun stop(): List<GestureAction> {
        _recording.value = false
        A11yEvents.INSTANCE.refresh()
        return actions.toList().also { actions.clear() }
    }

    @Synchronized
    fun onEvent(event: AccessibilityEvent, appLabel: (String) -> String) {
        if (!_recording.value) return
        val pkg = event.packageName?.toString() ?: return
        if (pkg == ownPkg || pkg == "com.android.systemui") return
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                // lastPkg stops repeated OPEN_APP entries when one app shows several windows in a
                // row, and windows whose class name contains InputMethod are skipped.
                if (pkg == lastPkg || event.className?.toString()?.contains("InputMethod") == true) return
                lastPkg = pkg
                actions.add(GestureAction(type = ActionType.OPEN_APP, param = pkg, displayLabel = appLabel(pkg)))
            }
            AccessibilityEvent.TYPE_VIEW_CLICKED, AccessibilityEvent.TYPE_VIEW_LONG_CLICKED -> {
                // The element's text comes first, then its content description; an element with
                // neither adds no action.
                val text = event.text?.joinToString(" ")?.trim()?.takeIf { it.isNotEmpty() }
                    ?: event.contentDescription?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return
                val mode = if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) "CLICK" else "LONG_CLICK"
                actions.add(GestureAction(type = ActionType.UI_INTERACTION, param = text, mode = mode, target = "TEXT"))
            }
        }
    }
}
