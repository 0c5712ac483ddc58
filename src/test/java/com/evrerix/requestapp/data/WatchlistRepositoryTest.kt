/*
 * Saves one bookmark through the WatchlistRepository of a fresh container, reads it back from the
 * watchlist flow, and checks that isBookmarked matches on either the id or the title before the
 * bookmark is removed by id.
 */
package com.evrerix.requestapp.data

import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.onBackground
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.MediaType
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchlistRepositoryTest {
    @Test
    fun bookmarkIsListedFoundByIdOrTitleAndRemoved() = onBackground {
        val watchlist = TestSupport.resetState().watchlistRepository
        watchlist.addBookmark(MediaItem(id = 95396, title = "Severance", type = MediaType.TV_SHOW, year = "2022", description = "Office workers"))

        val saved = watchlist.getWatchlist().first().single()
        assertEquals(listOf("Severance", "2022", "Office workers"), listOf(saved.title, saved.year, saved.description))
        assertEquals(MediaType.TV_SHOW, saved.type)
        // Either field is enough: the right id with another title, or another id with the right
        // title. Only when both differ is the result false.
        assertTrue(watchlist.isBookmarked(95396, "Another Title"))
        assertTrue(watchlist.isBookmarked(1, "Severance"))
        assertFalse(watchlist.isBookmarked(1, "Heat"))

        watchlist.removeBookmark(95396)
        assertTrue(watchlist.getWatchlist().first().isEmpty())
    }
}
