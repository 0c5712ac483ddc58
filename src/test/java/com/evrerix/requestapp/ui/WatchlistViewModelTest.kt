/*
 * Seeds two bookmarks straight into the watchlist repository, then builds a WatchlistViewModel
 * over the same container. It checks through uiState that items are listed newest first and that
 * removing one by id updates the list.
 */
package com.evrerix.requestapp.ui

import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.onBackground
import com.evrerix.requestapp.TestSupport.waitFor
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.ui.watchlist.WatchlistViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchlistViewModelTest {
    @Test
    fun bookmarksAreListedNewestFirstAndRemoved() {
        val container = TestSupport.resetState()
        onBackground {
            container.watchlistRepository.addBookmark(MediaItem(id = 1, title = "Quiet Orbit"))
            // The short pause keeps the two bookmarks from sharing the same moment, which the
            // newest-first order checked below relies on.
            Thread.sleep(5)
            container.watchlistRepository.addBookmark(MediaItem(id = 2, title = "Starfall Protocol"))
        }
        val viewModel = WatchlistViewModel.Factory(container.watchlistRepository).create(WatchlistViewModel::class.java)
        // Both conditions are needed so the list is read only after loading ends with both items
        // present.
        waitFor("list") { viewModel.uiState.value.items.size == 2 && !viewModel.uiState.value.isLoading }
        assertEquals(listOf("Starfall Protocol", "Quiet Orbit"), viewModel.uiState.value.items.map { it.title })
        // removeBookmark takes the item id, here Starfall Protocol, and the list updates
        // asynchronously, hence the wait.
        viewModel.removeBookmark(2)
        waitFor("removed") { viewModel.uiState.value.items.map { it.title } == listOf("Quiet Orbit") }
        TestSupport.close(viewModel)
    }
}
