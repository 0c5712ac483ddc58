/*
 * Handles each emission of the history list: it counts the current user's requests inside a
 * twelve-hour window, bounded by the last counter reset, and stores the used and remaining counts
 * in the UI state. It also records which ADDED items have been seen, by id and by normalized
 * title. Only an unseen item added in the last hour raises the popup. The first call only fills
 * those records.
 */
package com.evrerix.requestapp.ui.home

import com.evrerix.requestapp.data.model.AppSettings
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.TelegramStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class HomeViewModelHistoryObserver(private val viewModel: HomeViewModel) {
    suspend operator fun invoke(list: List<MediaItem>) {
        val settings: AppSettings = viewModel.settingsDataStore.settingsFlow.first()
        val currentPersona = settings.requestedByUsername
        // The window starts at the later of twelve hours ago and the last reset, so with a reset
        // at 9:00 and the time now 10:00, only the last hour counts.
        val twelveHoursAgo = maxOf(System.currentTimeMillis() - (12 * 60 * 60 * 1000), settings.lastCounterResetTimestamp)
        
        val requestsMadeRecently = list.count { item ->
            val isPersonaMatch = currentPersona.isBlank() || item.requestedByUsername.isBlank() || item.requestedByUsername.equals(currentPersona, ignoreCase = true)
            isPersonaMatch && item.dateAdded >= twelveHoursAgo
        }
        // Clamped at zero, so 5 allowed with 7 recent requests gives 0, not -2.
        val remaining = maxOf(0, viewModel._uiState.value.maxRequestsAllowed - requestsMadeRecently)
        val currentAdded = list.filter { it.telegramStatus == TelegramStatus.ADDED }
        
        if (!viewModel.isInitialHistoryLoad) {
            val oneHourAgo = System.currentTimeMillis() - (60 * 60 * 1000)
            val newerItem = currentAdded.firstOrNull { item ->
                val normalized = viewModel.normalizeTitle(item.title)
                (!viewModel.knownAddedItemIds.contains(item.id) && !viewModel.knownAddedTitles.contains(normalized)) && item.dateAdded >= oneHourAgo
            }
            if (newerItem != null) {
                viewModel.knownAddedItemIds.add(newerItem.id)
                viewModel.knownAddedTitles.add(viewModel.normalizeTitle(newerItem.title))
                viewModel._uiState.update { it.copy(recentlyAddedItemPopup = newerItem) }
            } else {
                viewModel.knownAddedItemIds.addAll(currentAdded.map { it.id })
                viewModel.knownAddedTitles.addAll(currentAdded.map { viewModel.normalizeTitle(it.title) })
            }
        } else {
            viewModel.isInitialHistoryLoad = false
            viewModel.knownAddedItemIds.addAll(currentAdded.map { it.id })
            viewModel.knownAddedTitles.addAll(currentAdded.map { viewModel.normalizeTitle(it.title) })
        }
        viewModel._uiState.update { it.copy(
            requestsUsedCount = requestsMadeRecently,
            requestsRemaining = remaining
        ) }
    }
}
