package com.evrerix.requestapp.ui.watchlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider

import com.evrerix.requestapp.data.repository.WatchlistRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the Watchlist screen which manages and displays the user's saved bookmarks.
 *
 * @property watchlistRepository The repository for managing saved media watchlist data.
 * @see WatchlistUiState
 */
class WatchlistViewModel(
    private val watchlistRepository: WatchlistRepository,
) : ViewModel() {

  private val _uiState = MutableStateFlow(WatchlistUiState())

  /**
   * @property uiState The reactive UI state of the watchlist screen containing the saved items and
   *   loading status.
   */
  val uiState: StateFlow<WatchlistUiState> = _uiState.asStateFlow()

  init {
    viewModelScope.launch {
      // Loading is set before collecting so the screen shows progress until the first emission. If
      // the flow never emits, it stays true.
      _uiState.update { it.copy(isLoading = true) }
      // collectLatest drops the work for an older list once a newer one arrives.
      watchlistRepository.getWatchlist().collectLatest { list ->
        _uiState.update { it.copy(items = list, isLoading = false) }
      }
    }
  }

  /**
   * Removes an item with the specified ID from the user's watchlist.
   *
   * @param id The identifier of the item to remove.
   */
  fun removeBookmark(id: Long) {
    // The list is not edited here; the removal reaches the UI through the collected watchlist
    // flow.
    viewModelScope.launch {
      watchlistRepository.removeBookmark(id)
    }
  }

  /**
   * Factory class for creating instances of [WatchlistViewModel] with required dependencies.
   *
   * @property watchlistRepository The repository for managing saved media watchlist data.
   * @see WatchlistViewModel
   */
  class Factory(private val watchlistRepository: WatchlistRepository) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked: a WatchlistViewModel is returned whatever modelClass asks for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = WatchlistViewModel(
      watchlistRepository,
    ) as T
  }
}
