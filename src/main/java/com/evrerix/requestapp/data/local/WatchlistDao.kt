/*
 * Room data access for the watchlist_items table. It exposes a live newest-first stream, an
 * overwriting insert, deletes by entity or id, and a single-row lookup.
 */
package com.evrerix.requestapp.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchlistDao {
    @Query("SELECT * FROM watchlist_items ORDER BY dateSaved DESC")
    fun getAllWatchlist(): Flow<List<WatchlistEntity>>

    /**
     * REPLACE overwrites any existing row with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBookmark(item: WatchlistEntity): Long

    @Delete
    fun deleteBookmark(item: WatchlistEntity): Int

    @Query("DELETE FROM watchlist_items WHERE id = :id")
    fun deleteBookmarkById(id: Long): Int

    /**
     * The id column, not tmdbId, is compared with the tmdbId argument, or the title must match
     * exactly; it returns null when nothing matches and one row when several do.
     */
    @Query("SELECT * FROM watchlist_items WHERE id = :tmdbId OR title = :title LIMIT 1")
    fun getBookmarkByTitleOrId(tmdbId: Long, title: String): WatchlistEntity?
}
