/*
 * Declares the Plex server contract: a connection check, a full library sync with a progress
 * callback, a title lookup by type and year, and a search over stored PlexLibraryEntity rows.
 */
package com.evrerix.requestapp.data.repository

import com.evrerix.requestapp.data.local.PlexLibraryEntity
import com.evrerix.requestapp.data.model.MediaType

interface PlexRepository {
    suspend fun verifyConnection(serverUrl: String, token: String): Result<Boolean>

    /**
     * onProgress defaults to an empty lambda, so callers can omit it.
     */
    suspend fun syncFullPlexLibrary(
        serverUrl: String,
        token: String,
        onProgress: (Int) -> Unit = {}
    ): Result<Int>

    suspend fun checkPlexLibrary(
        serverUrl: String,
        token: String,
        title: String,
        type: MediaType,
        year: String
    ): Result<Boolean>

    suspend fun searchLocalPlexLibrary(query: String): List<PlexLibraryEntity>
}
