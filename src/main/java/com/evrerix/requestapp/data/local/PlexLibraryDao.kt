/*
 * Data access for the plex_library table. It replaces the whole table in one transaction and reads
 * it as a live Flow, a one-shot list, a text search or a row count.
 */
package com.evrerix.requestapp.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface PlexLibraryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(items: List<PlexLibraryEntity>)

    @Query("DELETE FROM plex_library")
    fun clearAll()

    /**
     * Because this runs as a single transaction, the clear and every chunk insert commit together,
     * and a failure rolls back to the previous contents. For example, 1,200 items become inserts
     * of 500, 500 and 200.
     */
    @Transaction
    fun replaceAllLibraryItems(items: List<PlexLibraryEntity>) {
        clearAll()
        // Insert in chunks of 500
        items.chunked(500).forEach { chunk ->
            insertAll(chunk)
        }
    }

    @Query("SELECT * FROM plex_library ORDER BY title ASC")
    fun getAllPlexLibrary(): Flow<List<PlexLibraryEntity>>

    @Query("SELECT * FROM plex_library ORDER BY title ASC")
    fun getAllPlexLibraryList(): List<PlexLibraryEntity>

    /**
     * The query matches as a substring of either title, or exactly against year.
     */
    @Query("SELECT * FROM plex_library WHERE title LIKE '%' || :query || '%' OR originalTitle LIKE '%' || :query || '%' OR year = :query")
    fun searchPlexLibrary(query: String): List<PlexLibraryEntity>

    @Query("SELECT COUNT(*) FROM plex_library")
    fun getPlexLibraryCount(): Int
}
