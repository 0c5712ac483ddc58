/*
 * Implements the watchlist on top of a WatchlistDao, turning MediaItem into WatchlistEntity on the
 * way in and back again on the way out.
 */
package com.evrerix.requestapp.data.repository

import com.evrerix.requestapp.data.local.WatchlistDao
import com.evrerix.requestapp.data.local.WatchlistEntity
import com.evrerix.requestapp.data.model.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class WatchlistRepositoryImpl(
    private val watchlistDao: WatchlistDao
) : WatchlistRepository {

    /**
     * There is no withContext here, so each list is mapped in the context of whoever collects the
     * Flow.
     */
    override fun getWatchlist(): Flow<List<MediaItem>> {
        return watchlistDao.getAllWatchlist().map { entities ->
            entities.map { it.toMediaItem() }
        }
    }

    override suspend fun addBookmark(item: MediaItem): Long {
        // Runs the DAO insert on Dispatchers.IO and returns the Long that it gives back.
        return withContext(Dispatchers.IO) {
            watchlistDao.insertBookmark(WatchlistEntity.fromMediaItem(item))
        }
    }

    override suspend fun removeBookmark(id: Long) {
        withContext(Dispatchers.IO) {
            watchlistDao.deleteBookmarkById(id)
        }
    }

    override suspend fun isBookmarked(tmdbId: Long, title: String): Boolean {
        return withContext(Dispatchers.IO) {
            // A non-null row means the item is bookmarked; the DAO query decides how tmdbId and
            // title match.
            watchlistDao.getBookmarkByTitleOrId(tmdbId, title) != null
        }
    }
}
