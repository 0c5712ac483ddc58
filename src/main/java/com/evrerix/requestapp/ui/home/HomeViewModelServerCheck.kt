/*
 * Sets the home screen's link state. A recent cached library count returns early with a synced
 * status. Otherwise it resolves the server credentials and checks the connection.
 */
package com.evrerix.requestapp.ui.home

import com.evrerix.requestapp.data.model.AppSettings
import com.evrerix.requestapp.data.remote.config.EncryptedConfigFetcher
import kotlinx.coroutines.flow.update

class HomeViewModelServerCheck(
    private val settings: AppSettings,
    private val viewModel: HomeViewModel
) {
    suspend operator fun invoke() {
        val now = System.currentTimeMillis()
        val lastSync = settings.lastPlexSyncTimestamp
        val sixHours = 6 * 60 * 60 * 1000L
        
        // The cache is used only when it holds items and the last sync is under six hours old, so
        // a zero count always forces a live check.
        if (settings.cachedPlexItemCount > 0 && (now - lastSync < sixHours)) {
            viewModel._uiState.update { it.copy(syncStatusText = "Synced • ${settings.cachedPlexItemCount} Items", isLinked = true, libraryCount = settings.cachedPlexItemCount) }
            return
        }

        var serverUrl = settings.plexServerUrl
        var token = settings.plexToken
        
        // Handle Encrypted Config with fallback support
        if (serverUrl.isBlank() || token.isBlank()) {
            // This runs only when either stored value is blank. A failed fetch keeps the stored
            // values, so the later blank check reports Not Linked.
            val config = EncryptedConfigFetcher.fetchAndDecryptPlexConfig(settings.plexConfigUrl)
            if (config.isSuccess) {
                config.getOrNull()?.let {
                    serverUrl = it.serverUrl
                    token = it.token
                }
            }
        }

        if (serverUrl.isNotBlank() && token.isNotBlank()) {
            // A failed check is treated the same as offline.
            val isOnline = viewModel.plexRepository.verifyConnection(serverUrl, token).getOrNull() ?: false
            if (isOnline) viewModel._uiState.update { it.copy(isLinked = true, syncStatusText = "Linked") }
            else viewModel._uiState.update { it.copy(isLinked = false, syncStatusText = "Not Linked") }
        } else viewModel._uiState.update { it.copy(isLinked = false, syncStatusText = "Not Linked") }
    }
}
