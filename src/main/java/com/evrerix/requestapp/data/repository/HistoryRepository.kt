/*
 * Declares the history store for MediaItem requests: suspend calls to save, read, update, delete
 * and change status, plus one Flow that lets callers collect the whole list.
 */
package com.evrerix.requestapp.data.repository

import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.TelegramStatus
import kotlinx.coroutines.flow.Flow

interface HistoryRepository {
    suspend fun fetchAndSyncCentralHistory()
    fun getAllHistory(): Flow<List<MediaItem>>
    suspend fun saveItem(item: MediaItem): Long
    suspend fun updateItem(item: MediaItem)
    suspend fun getById(id: Long): MediaItem?
    suspend fun deleteById(id: Long)
    suspend fun updateStatus(id: Long, status: TelegramStatus)
    /**
     * Counts the given username's requests, filtered by minTimestamp, and returns the count as an
     * Int.
     */
    suspend fun countRequestsByMinTimestamp(username: String, minTimestamp: Long): Int
    suspend fun deleteItem(item: MediaItem)
}
