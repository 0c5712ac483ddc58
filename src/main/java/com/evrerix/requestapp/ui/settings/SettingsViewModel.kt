/*
 * Holds the settings screen's editable state in one StateFlow, which is seeded from stored
 * settings and then changed by the input handlers. saveSettings writes that state back to storage.
 * The two test methods first check for blank fields right away, then call the repository in
 * viewModelScope and store the outcome as a (success, message) pair. Factory builds the model from
 * its two dependencies.
 */
package com.evrerix.requestapp.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import com.evrerix.requestapp.data.local.SettingsDataStore
import com.evrerix.requestapp.data.repository.TelegramRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val settingsDataStore: SettingsDataStore,
    private val telegramRepository: TelegramRepository
) : ViewModel() {

    /**
     * All changes go through update, which applies each copy lambda atomically, so concurrent
     * handlers and coroutines never lose each other's fields.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        // Collect stored values and update UI state
        viewModelScope.launch {
            // Every emission overwrites all four text fields, so any unsaved edits are replaced
            // whenever the store emits again.
            settingsDataStore.settingsFlow.collectLatest { appSettings ->
                _uiState.update { current ->
                    current.copy(
                        botToken = appSettings.telegramBotToken,
                        channelId = appSettings.telegramChannelId,
                        tmdbApiKey = appSettings.tmdbApiKey,
                        template = appSettings.telegramTemplate
                    )
                }
            }
        }
    }

    fun onBotTokenChange(newToken: String) {
        // The old bot result is cleared so it never shows next to a token it was not run against.
        _uiState.update { it.copy(botToken = newToken, botTestResult = null) }
    }

    fun onChannelIdChange(newChannelId: String) {
        _uiState.update { it.copy(channelId = newChannelId, channelTestResult = null) }
    }

    fun onTmdbApiKeyChange(newKey: String) {
        _uiState.update { it.copy(tmdbApiKey = newKey) }
    }

    fun onTemplateChange(newTemplate: String) {
        _uiState.update { it.copy(template = newTemplate) }
    }

    fun resetTemplateToDefault() {
        // Changes only the in-memory state; nothing is stored until saveSettings runs.
        _uiState.update {
            it.copy(template = "Name - {FORMATTED_NAME}\n{SEASON_LINE}{IMDB_ID}\nIMDB - {IMDB_URL}")
        }
    }

    fun testBotConnection() {
        // The token is read before launching, so the test uses the value from the moment of the
        // call. isBlank also rejects whitespace-only input such as "  ".
        val token = uiState.value.botToken
        if (token.isBlank()) {
            _uiState.update { it.copy(botTestResult = Pair(false, "Please enter a Bot Token first")) }
            return
        }

        viewModelScope.launch {
            // The flag is set here and reset in both the success and failure branches, so it
            // cannot stay true once the call returns.
            _uiState.update { it.copy(isTestingBot = true, botTestResult = null) }
            val result = telegramRepository.testBotToken(token)
            result.onSuccess { botUsername ->
                _uiState.update { it.copy(isTestingBot = false, botTestResult = Pair(true, botUsername)) }
            }
            result.onFailure { error ->
                _uiState.update { it.copy(isTestingBot = false, botTestResult = Pair(false, error.localizedMessage ?: "Failed")) }
            }
        }
    }

    fun testChannelConnection() {
        val token = uiState.value.botToken
        val channelId = uiState.value.channelId
        // The token is checked first, so if both fields are blank the message asks for the token.
        if (token.isBlank()) {
            _uiState.update { it.copy(channelTestResult = Pair(false, "Please enter a Bot Token first")) }
            return
        }
        if (channelId.isBlank()) {
            _uiState.update { it.copy(channelTestResult = Pair(false, "Please enter a Channel ID first")) }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isTestingChannel = true, channelTestResult = null) }
            // Untrimmed values are passed here, unlike saveSettings, which trims them.
            val result = telegramRepository.testChannelConnection(token, channelId)
            result.onSuccess { successReport ->
                _uiState.update { it.copy(isTestingChannel = false, channelTestResult = Pair(true, successReport)) }
            }
            result.onFailure { error ->
                _uiState.update { it.copy(isTestingChannel = false, channelTestResult = Pair(false, error.localizedMessage ?: "Failed")) }
            }
        }
    }

    fun saveSettings() {
        viewModelScope.launch {
            val current = uiState.value
            // Token, channel ID and key are trimmed, but the template is stored as-is so its
            // newlines and spacing survive. isSavedMessageShown is set only after this call returns.
            settingsDataStore.updateSettings(
                current.botToken.trim(),
                current.channelId.trim(),
                current.tmdbApiKey.trim(),
                current.template
            )
            _uiState.update { it.copy(isSavedMessageShown = true) }
        }
    }

    fun dismissSavedMessage() {
        // Resets only the confirmation flag; stored settings are left as they are.
        _uiState.update { it.copy(isSavedMessageShown = false) }
    }

    class Factory(
        private val settingsDataStore: SettingsDataStore,
        private val telegramRepository: TelegramRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored and the cast is unchecked, so asking for any other class is
            // not caught at this point.
            return SettingsViewModel(settingsDataStore, telegramRepository) as T
        }
    }
}
