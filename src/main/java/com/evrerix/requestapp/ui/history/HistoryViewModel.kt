/*
 * Backs a history screen by merging three coroutines started in init into one HistoryUiState flow:
 * one collects the settings, one runs a one-off central sync, and one collects the history feed.
 * Search, delete, status toggling and Telegram resends also act on that state. Every change goes
 * through _uiState.update, which copies the state it is given, so fields set by one coroutine are
 * not overwritten by another. Resend reads the bot token and channel ID from the settings last
 * copied in, so until the settings collector has emitted, both read as whatever the default
 * HistoryUiState holds.
 */
package com.evrerix.requestapp.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrerix.requestapp.data.local.SettingsDataStore
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.TelegramStatus
import com.evrerix.requestapp.data.repository.HistoryRepository
import com.evrerix.requestapp.data.repository.TelegramRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HistoryViewModel(
    private val historyRepository: HistoryRepository,
    private val telegramRepository: TelegramRepository,
    private val settingsDataStore: SettingsDataStore
) : ViewModel() {

    private val _uiState = MutableStateFlow(HistoryUiState())
    val uiState: StateFlow<HistoryUiState> = _uiState.asStateFlow()

    init {
        // Collect active settings
        viewModelScope.launch {
            settingsDataStore.settingsFlow.collectLatest { settings ->
                _uiState.update { it.copy(appSettings = settings) }
            }
        }

        // Sync central history on load
        viewModelScope.launch {
            // The sync runs in its own coroutine, so it does not hold up the feed collector below;
            // its result is not used here.
            historyRepository.fetchAndSyncCentralHistory()
        }

        // Collect the history feed
        viewModelScope.launch {
            // isLoading goes true before collection starts and is cleared by the first emitted
            // list or by the catch block.
            _uiState.update { it.copy(isLoading = true) }
            // Load failures reuse resendErrorMessage, so dismissMessages clears them too; each
            // list emitted is filtered again with the current searchQuery, so a query typed before
            // the list arrived still applies.
            historyRepository.getAllHistory()
                .catch { e ->
                    _uiState.update { it.copy(isLoading = false, resendErrorMessage = e.localizedMessage ?: "Error loading history") }
                }
                .collectLatest { items ->
                    _uiState.update { currentState ->
                        currentState.copy(
                            items = items,
                            filteredItems = filterList(items, currentState.searchQuery),
                            isLoading = false
                        )
                    }
                }
        }
    }

    // Local case-insensitive filter matching title, genre, year, director or type
    fun onSearchQueryChange(query: String) {
        // The query and filtered list are set in one update, so filteredItems always matches the
        // query shown.
        _uiState.update { state ->
            val filtered = filterList(state.items, query)
            state.copy(
                searchQuery = query,
                filteredItems = filtered
            )
        }
    }

    private fun filterList(items: List<MediaItem>, query: String): List<MediaItem> {
        // A blank or whitespace-only query returns the full list as is. For example, "  Nolan "
        // becomes "nolan" and matches a director "Christopher Nolan"; year is compared without
        // lowercasing.
        if (query.isBlank()) return items
        val normalized = query.trim().lowercase()
        return items.filter { item ->
            item.title.lowercase().contains(normalized) ||
            item.genre.lowercase().contains(normalized) ||
            item.year.contains(normalized) ||
            item.director.lowercase().contains(normalized) ||
            item.type.displayName.lowercase().contains(normalized)
        }
    }

    // Delete an item from history
    fun deleteItem(id: Long) {
        viewModelScope.launch {
            historyRepository.deleteById(id)
        }
    }

    // Toggle an item between ADDED and SENT status
    fun toggleItemAddedStatus(item: MediaItem) {
        viewModelScope.launch {
            // Only ADDED turns into SENT; any other status, including FAILED, turns into ADDED.
            val newStatus = if (item.telegramStatus == TelegramStatus.ADDED) {
                TelegramStatus.SENT
            } else {
                TelegramStatus.ADDED
            }
            historyRepository.updateStatus(item.id, newStatus)
        }
    }

    // Resend an item's post text to the Telegram channel
    fun resendToTelegram(item: MediaItem) {
        // Checks run before any coroutine starts, so with a missing token or channel no request is
        // sent and no status changes. The token is checked first, so with both missing only the
        // token message is shown.
        val settings = _uiState.value.appSettings
        val botToken = settings.telegramBotToken.trim()
        val chatId = settings.telegramChannelId.trim()

        if (botToken.isBlank()) {
            _uiState.update { it.copy(resendErrorMessage = "Telegram Bot Token not configured in Settings.") }
            return
        }
        if (chatId.isBlank()) {
            _uiState.update { it.copy(resendErrorMessage = "Telegram Channel ID not configured in Settings.") }
            return
        }

        viewModelScope.launch {
            // Only one isResendingId is kept, so a second resend started meanwhile replaces it, and
            // only the resend it names sets it back to null.
            _uiState.update { it.copy(isResendingId = item.id, resendErrorMessage = null, resendSuccessMessage = null) }
            
            val messageText = item.telegramPostText
            val posterUrl = item.posterUrl
            
            // Try to send with poster image if URL is present
            val result = if (posterUrl.isNotBlank()) {
                telegramRepository.sendPhotoMessage(botToken, chatId, posterUrl, messageText)
            } else {
                telegramRepository.sendTextMessage(botToken, chatId, messageText)
            }

            // Success marks the item SENT and failure marks it FAILED, whatever its status was
            // before, and the status is written before the message is set.
            result.onSuccess {
                historyRepository.updateStatus(item.id, TelegramStatus.SENT)
                _uiState.update { it.copy(isResendingId = it.isResendingId.takeIf { id -> id != item.id }, resendSuccessMessage = "Successfully resent '${item.title}' to Telegram!") }
            }.onFailure { error ->
                historyRepository.updateStatus(item.id, TelegramStatus.FAILED)
                _uiState.update { it.copy(isResendingId = it.isResendingId.takeIf { id -> id != item.id }, resendErrorMessage = "Failed to resend '${item.title}': ${error.localizedMessage ?: "Unknown error"}") }
            }
        }
    }

    /**
     * This also clears a history-load error, since it shares resendErrorMessage.
     */
    fun dismissMessages() {
        _uiState.update { it.copy(resendSuccessMessage = null, resendErrorMessage = null) }
    }

    class Factory(
        private val historyRepository: HistoryRepository,
        private val telegramRepository: TelegramRepository,
        private val settingsDataStore: SettingsDataStore
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is not inspected; every call builds a new HistoryViewModel from the three
         * held dependencies and casts it to T.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return HistoryViewModel(historyRepository, telegramRepository, settingsDataStore) as T
        }
    }
}
