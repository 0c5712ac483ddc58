package com.evrerix.requestapp.data.model

import com.evrerix.requestapp.BuildConfig

/**
 * Everything SettingsDataStore stores, plus the fixed remote URLs. plexServerUrl and plexToken stay
 * blank, so callers fall back to the encrypted remote config at plexConfigUrl.
 */
data class AppSettings(
    val telegramBotToken: String = "",
    val telegramChannelId: String = "",
    val tmdbApiKey: String = "",
    val telegramTemplate: String = "Name - {FORMATTED_NAME}\n{SEASON_LINE}{IMDB_ID}\nIMDB - {IMDB_URL}",
    val requestedByUsername: String = "",
    val lastPlexSyncTimestamp: Long = 0L,
    val cachedPlexItemCount: Int = 0,
    val lastSeenVersionCode: Int = 0,
    val lastCounterResetTimestamp: Long = 0L,
    val appTheme: String = "neon",
    val notificationChime: String = "plex",
    val plexServerUrl: String = "",
    val plexToken: String = "",
    val plexConfigUrl: String = "https://updates.example/requests/plex_config.php",
    val versionCheckUrl: String = "https://updates.example/requests/version.json",
    val resetCodeUrl: String = "https://pin-service.example/requests/reset_code.php",
    val isAdminBuild: Boolean = BuildConfig.IS_ADMIN_BUILD
)
