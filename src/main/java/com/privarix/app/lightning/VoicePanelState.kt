package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

// The panels' state, read and written by their pieces (VoiceEnginePanelLoad, SherpaPanelProgress,
// SherpaPanelCancel).
internal fun loadedVoices(state: MutableState<List<LtTts.Voice>>): List<LtTts.Voice> = state.value
internal fun setLoadedVoices(state: MutableState<List<LtTts.Voice>>, v: List<LtTts.Voice>) { state.value = v }
internal fun setSherpaProgress(state: MutableState<String>, text: String) { state.value = text }
internal fun sherpaCancelled(state: MutableState<Boolean>): Boolean = state.value
