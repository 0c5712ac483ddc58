/*
 * Holds the history screen's state as an immutable value, and every field has a default, so
 * HistoryUiState() is the empty, idle screen.
 */
package com.evrerix.requestapp.ui.history

import com.evrerix.requestapp.data.model.AppSettings
import com.evrerix.requestapp.data.model.MediaItem

data class HistoryUiState(
    val searchQuery: String = "",
    val items: List<MediaItem> = emptyList(),
    val filteredItems: List<MediaItem> = emptyList(),
    val isLoading: Boolean = false,
    val appSettings: AppSettings = AppSettings(),
    val isResendingId: Long? = null,
    val resendSuccessMessage: String? = null,
    val resendErrorMessage: String? = null
)
