package cysara.com.magictv.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one preferences file (favorites, deleted channels, theme), shared by every context of
 * the process.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "magictv_settings")
