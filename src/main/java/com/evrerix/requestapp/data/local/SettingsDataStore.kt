/*
 * Persists the app's settings in a Preferences DataStore named "settings" and exposes them as a
 * Flow of AppSettings. Reads go through settingsFlow, which turns each stored snapshot into an
 * AppSettings and fills any missing key with a default. Writes go through the suspend update
 * methods, each running one edit over its own subset of keys. The read mapping and every writer
 * share the keys in the companion object, so a value written under a key is what the flow later
 * reports.
 */
package com.evrerix.requestapp.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.evrerix.requestapp.data.model.AppSettings
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The property delegate gives one DataStore per process for this name, so every SettingsDataStore
 * instance reads and writes the same file through it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsDataStore(private val context: Context) {

    val settingsFlow: Flow<AppSettings> = context.dataStore.data
        // Read errors fall back to empty preferences; anything else is rethrown
        .catch { exception ->
            if (exception is IOException) {
                // Emitting empty preferences lets the map below produce an all-defaults
                // AppSettings instead of ending the flow with an error.
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            val defaultSettings = AppSettings()
            // Missing string keys take values from AppSettings(), while the numeric keys fall back
            // to 0 and theme and chime fall back to the literals written here rather than to
            // AppSettings() values.
            AppSettings(
                telegramBotToken = preferences[BOT_TOKEN] ?: defaultSettings.telegramBotToken,
                telegramChannelId = preferences[CHANNEL_ID] ?: defaultSettings.telegramChannelId,
                tmdbApiKey = preferences[TMDB_API_KEY] ?: defaultSettings.tmdbApiKey,
                telegramTemplate = preferences[TEMPLATE] ?: defaultSettings.telegramTemplate,
                requestedByUsername = preferences[USERNAME] ?: defaultSettings.requestedByUsername,
                lastPlexSyncTimestamp = preferences[LAST_SYNC_TIMESTAMP] ?: 0L,
                cachedPlexItemCount = preferences[CACHED_COUNT] ?: 0,
                lastSeenVersionCode = preferences[LAST_SEEN_VERSION_CODE] ?: 0,
                lastCounterResetTimestamp = preferences[LAST_COUNTER_RESET_TIMESTAMP] ?: 0L,
                appTheme = preferences[APP_THEME] ?: "neon",
                notificationChime = preferences[NOTIFICATION_CHIME] ?: "plex"
            )
        }

    suspend fun updateSettings(
        botToken: String,
        channelId: String,
        tmdbApiKey: String,
        template: String
    ) {
        // All four keys change in one edit, so a collector of settingsFlow never sees old and new
        // values mixed.
        context.dataStore.edit { prefs ->
            prefs[BOT_TOKEN] = botToken
            prefs[CHANNEL_ID] = channelId
            prefs[TMDB_API_KEY] = tmdbApiKey
            prefs[TEMPLATE] = template
        }
    }

    // The name is trimmed before saving, so "  x " is stored and later read back as "x".
    suspend fun updateUsername(username: String) {
        context.dataStore.edit { prefs ->
            prefs[USERNAME] = username.trim()
        }
    }

    suspend fun updateAppTheme(theme: String) {
        context.dataStore.edit { prefs ->
            prefs[APP_THEME] = theme
        }
    }

    suspend fun updateNotificationChime(chime: String) {
        context.dataStore.edit { prefs ->
            prefs[NOTIFICATION_CHIME] = chime
        }
    }

    suspend fun updateSyncCache(timestamp: Long, count: Int) {
        // Timestamp and count are written together so the cached count always pairs with the sync
        // time stored beside it.
        context.dataStore.edit { prefs ->
            prefs[LAST_SYNC_TIMESTAMP] = timestamp
            prefs[CACHED_COUNT] = count
        }
    }

    suspend fun updateLastSeenVersionCode(versionCode: Int) {
        context.dataStore.edit { prefs ->
            prefs[LAST_SEEN_VERSION_CODE] = versionCode
        }
    }

    // Stores the current wall-clock time in epoch milliseconds, which settingsFlow then reports as
    // lastCounterResetTimestamp.
    suspend fun resetRequestCounterTimestamp() {
        context.dataStore.edit { prefs ->
            prefs[LAST_COUNTER_RESET_TIMESTAMP] = System.currentTimeMillis()
        }
    }

    // These key names are the identifiers on disk. Renaming one leaves its saved value unread, and
    // the setting falls back to its default.
    companion object {
        private val BOT_TOKEN = stringPreferencesKey("telegram_bot_token")
        private val CHANNEL_ID = stringPreferencesKey("telegram_channel_id")
        private val TMDB_API_KEY = stringPreferencesKey("tmdb_api_key")
        private val TEMPLATE = stringPreferencesKey("telegram_template")
        private val USERNAME = stringPreferencesKey("requested_by_username")
        private val LAST_SYNC_TIMESTAMP = longPreferencesKey("last_plex_sync_timestamp")
        private val CACHED_COUNT = intPreferencesKey("cached_plex_item_count")
        private val LAST_SEEN_VERSION_CODE = intPreferencesKey("last_seen_version_code")
        private val LAST_COUNTER_RESET_TIMESTAMP = longPreferencesKey("last_counter_reset_timestamp")
        private val APP_THEME = stringPreferencesKey("app_theme")
        private val NOTIFICATION_CHIME = stringPreferencesKey("notification_chime")
    }
}
