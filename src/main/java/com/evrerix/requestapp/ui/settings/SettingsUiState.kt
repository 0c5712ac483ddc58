/*
 * Holds the settings screen's state as one immutable value: stored credentials and template, plus
 * progress flags and optional results for bot and channel tests.
 */
package com.evrerix.requestapp.ui.settings

data class SettingsUiState(
    val botToken: String = "",
    val channelId: String = "",
    val tmdbApiKey: String = "",
    val template: String = "",
    val isTestingBot: Boolean = false,
    val botTestResult: Pair<Boolean, String>? = null,
    val isTestingChannel: Boolean = false,
    val channelTestResult: Pair<Boolean, String>? = null,
    val isSavedMessageShown: Boolean = false
)
