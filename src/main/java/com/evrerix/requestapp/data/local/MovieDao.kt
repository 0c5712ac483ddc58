package com.evrerix.requestapp.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface MovieDao {
    /**
     * The Flow emits again whenever the table changes. The List variants below are one-off
     * blocking reads.
     */
    @Query("SELECT * FROM movies_telegram_list ORDER BY dateAdded DESC")
    fun getAllHistory(): Flow<List<MovieEntity>>

    @Query("SELECT * FROM movies_telegram_list ORDER BY dateAdded DESC")
    fun getAllHistoryList(): List<MovieEntity>

    /**
     * ABORT makes an insert with an existing id throw. Pass id 0 so a new id is generated and
     * returned.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(movie: MovieEntity): Long

    /**
     * Returns the number of rows changed, which is 0 when no row has this id.
     */
    @Query("UPDATE movies_telegram_list SET telegramStatus = :status WHERE id = :id")
    fun updateTelegramStatus(id: Long, status: String): Int

    /**
     * Every status other than ADDED counts as pending here, not just PENDING.
     */
    @Query("SELECT * FROM movies_telegram_list WHERE telegramStatus != 'ADDED' ORDER BY dateAdded DESC")
    fun getPendingHistoryItems(): List<MovieEntity>

    // Remove history items older than minTimestamp, but do not touch pending items
    @Query("DELETE FROM movies_telegram_list WHERE telegramStatus != 'PENDING' AND dateAdded < :minTimestamp")
    fun purgeOldAddedItems(minTimestamp: Long): Int

    // Clean up previous test data utilizing the TEST- title prefix
    @Query("DELETE FROM movies_telegram_list WHERE title LIKE 'TEST-%'")
    fun purgeTestItems(): Int

    // Count the requests a user made since minTimestamp
    @Query("SELECT COUNT(*) FROM movies_telegram_list WHERE requestedByUsername = :username AND dateAdded >= :minTimestamp")
    fun countRequestsByUsernameInTimeWindow(username: String, minTimestamp: Long): Int

    // Unique lookup of an entry by id
    @Query("SELECT * FROM movies_telegram_list WHERE id = :id LIMIT 1")
    fun getById(id: Long): MovieEntity?

    // Update and remove operations
    @Update
    fun update(movie: MovieEntity): Int

    /**
     * Returns the number of rows removed, which is 0 for an unknown id.
     */
    @Query("DELETE FROM movies_telegram_list WHERE id = :id")
    fun deleteById(id: Long): Int

    @Delete
    fun delete(movie: MovieEntity): Int
}
