/*
 * Declares bookmark storage: a streamed watchlist, suspend add and remove, and a check by tmdbId
 * and title.
 */
package com.evrerix.requestapp.data.repository

import com.evrerix.requestapp.data.model.MediaItem
import kotlinx.coroutines.flow.Flow

interface WatchlistRepository {
    fun getWatchlist(): Flow<List<MediaItem>>
    suspend fun addBookmark(item: MediaItem): Long
    suspend fun removeBookmark(id: Long)
    suspend fun isBookmarked(tmdbId: Long, title: String): Boolean
}
