/*
 * Copies the username and the changelog flag from each settings emission into the UI state, then
 * runs the server check again with those settings.
 */
package com.evrerix.requestapp.ui.home

import com.evrerix.requestapp.data.model.AppSettings
import kotlinx.coroutines.flow.update

class HomeViewModelSettingsObserver(private val viewModel: HomeViewModel) {
    suspend operator fun invoke(settings: AppSettings) {
        // Users coming from a version code below 75 get the upgrade notice
        val wasUpgrade = settings.lastSeenVersionCode > 0 && settings.lastSeenVersionCode < 75
        viewModel._uiState.update { it.copy(
            requestedByUsername = settings.requestedByUsername,
            showChangelogDialog = wasUpgrade
        ) }
        viewModel.checkServerConnection(settings)
    }
}
