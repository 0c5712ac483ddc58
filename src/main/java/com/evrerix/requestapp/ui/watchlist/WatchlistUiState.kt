package com.evrerix.requestapp.ui.watchlist

import com.evrerix.requestapp.data.model.MediaItem

/**
 * UI state for the Watchlist screen.
 *
 * @property items The list of bookmarked media items.
 * @property isLoading Whether the list is currently loading.
 * @see WatchlistViewModel
 */
data class WatchlistUiState(
    /**
     * @property items The list of bookmarked media items.
     */
    val items: List<MediaItem> = emptyList(),
    /**
     * @property isLoading Whether the list is currently loading.
     */
    val isLoading: Boolean = false,
)
