/*
 * Declares a single preferences DataStore named "settings", reachable from any Context through
 * this delegated extension property.
 */
package com.privarix.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
