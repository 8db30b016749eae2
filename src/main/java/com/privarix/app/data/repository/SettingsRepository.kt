/*
 * Stores the voice toggle as a boolean in the shared settings DataStore. voiceEnabled emits the
 * stored value, reading false until one is written, and setVoiceEnabled persists a new value,
 * which the flow then emits.
 */
package com.privarix.app.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {
    private val voiceEnabledKey = booleanPreferencesKey("voice_enabled")
    private val listeningKey = booleanPreferencesKey("listening_active")
    private val screenReaderCompatKey = booleanPreferencesKey("screen_reader_compat")

    val voiceEnabled: Flow<Boolean> = context.dataStore.data.map { it[voiceEnabledKey] ?: false }

    suspend fun setVoiceEnabled(enabled: Boolean) {
        context.dataStore.edit { it[voiceEnabledKey] = enabled }
    }
}
