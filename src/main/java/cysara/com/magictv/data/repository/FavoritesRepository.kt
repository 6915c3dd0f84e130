package cysara.com.magictv.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Repository care gestionează operațiunile referitoare la favoritele utilizatorului.
 * Folosește DataStore Preferences pentru persistenta locală.
 */
class FavoritesRepository(private val context: Context) {

    private val FAVORITES_KEY = stringSetPreferencesKey("favorite_channel_ids")
    /**
     * The theme is kept as a set holding one name; an absent or empty set reads as "DARK".
     */
    private val THEME_KEY = stringSetPreferencesKey("app_theme_single")

    /**
     * 1. Flow pentru tema selectată (singura valabilă)
     */
    val selectedThemeName: Flow<String> = context.dataStore.data
        .map { preferences ->
            preferences[THEME_KEY]?.firstOrNull() ?: "DARK"
        }

    /**
     * 2. Flow pentru observarea favoritelor.
     */
    val favoriteIds: Flow<Set<String>> = context.dataStore.data
        .map { preferences ->
            preferences[FAVORITES_KEY] ?: emptySet()
        }

    /**
     * 3. Salvează tema selectată în DataStore
     */
    suspend fun setThemeMode(themeName: String) {
        // Writing a one-element set replaces any earlier theme, so only one is ever stored.
        context.dataStore.edit { preferences ->
            preferences[THEME_KEY] = setOf(themeName)
        }
    }

    /**
     * 4. Mută un canal între lista de favorite și nefavorite.
     * @param channelId ID-ul canalului de modificat.
     */
    suspend fun toggleFavorite(channelId: String) {
        // The read and write happen inside one edit, so concurrent toggles cannot overwrite each
        // other.
        context.dataStore.edit { preferences ->
            val currentSet = preferences[FAVORITES_KEY] ?: emptySet()

            if (channelId in currentSet) {
                // Scoate din favorite
                preferences[FAVORITES_KEY] = currentSet - channelId
            } else {
                // Adaugă la favorite
                preferences[FAVORITES_KEY] = currentSet + channelId
            }
        }
    }

    /**
     * Verifică dacă un ID de canal este marcat ca favorit.
     */
    suspend fun isFavorite(channelId: String, currentSet: Set<String> ): Boolean {
        // This checks only the given snapshot and never reads DataStore.
        return channelId in currentSet
    }

    private val DELETED_CHANNELS_KEY = stringSetPreferencesKey("deleted_channel_ids")

    val deletedChannelIds: Flow<Set<String>> = context.dataStore.data
        .map { preferences ->
            preferences[DELETED_CHANNELS_KEY] ?: emptySet()
        }

    /**
     * Marchează un canal ca șters și îl scoate din favorite.
     */
    suspend fun deleteChannel(channelId: String) {
        context.dataStore.edit { preferences ->
            val deletedSet = preferences[DELETED_CHANNELS_KEY] ?: emptySet()
            // Deleting an already deleted id leaves the set unchanged.
            preferences[DELETED_CHANNELS_KEY] = deletedSet + channelId

            // Favorites are cleared in the same edit as the deletion, so no reader ever sees a
            // channel that is both deleted and still a favorite.
            val favoriteSet = preferences[FAVORITES_KEY] ?: emptySet()
            if (channelId in favoriteSet) {
                preferences[FAVORITES_KEY] = favoriteSet - channelId
            }
        }
    }

    /**
     * Restabilește un singur canal (îl scoate de pe lista celor șterse).
     */
    suspend fun restoreChannel(channelId: String) {
        // Restoring does not put the channel back into favorites; that was lost at deletion.
        context.dataStore.edit { preferences ->
            val deletedSet = preferences[DELETED_CHANNELS_KEY] ?: emptySet()
            // Elimină ID-ul din setul de canale șterse
            preferences[DELETED_CHANNELS_KEY] = deletedSet - channelId
        }
    }

    /**
     * Restabilește lista: golește lista de canale șterse.
     */
    suspend fun restoreAllDeletedChannels() {
        context.dataStore.edit { preferences ->
            // Setează setul de ID-uri șterse la un set gol
            preferences[DELETED_CHANNELS_KEY] = emptySet()
        }
    }
}
