/*
 * Declares suspend lookups against a media catalogue, with the apiKey passed on every call and
 * each outcome wrapped in a Result for the caller to unpack.
 */
package com.evrerix.requestapp.data.repository

import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.MediaType
import com.evrerix.requestapp.data.model.SearchResultItem

interface MediaRepository {
    suspend fun getTrendingMedia(
        apiKey: String,
        type: MediaType
    ): Result<List<SearchResultItem>>

    suspend fun getTvAiringToday(apiKey: String): Result<List<SearchResultItem>>

    suspend fun getUpcomingDigitalMovies(apiKey: String): Result<List<SearchResultItem>>

    /**
     * filterType defaults to null, so callers may leave it out.
     */
    suspend fun searchMedia(
        apiKey: String,
        query: String,
        filterType: MediaType? = null
    ): Result<List<SearchResultItem>>

    /**
     * Unlike the list calls, which return SearchResultItem entries, this returns one full
     * MediaItem.
     */
    suspend fun getMediaDetails(
        apiKey: String,
        tmdbId: Long,
        type: MediaType
    ): Result<MediaItem>
}
