/*
 * Keeps a Room-backed history of media requests and mirrors it to a central HTTP endpoint. Reads
 * come from the DAO as a Flow and are mapped to MediaItem. Writes go to Room first, then send a
 * best-effort JSON POST or DELETE whose failures are swallowed, so the local result stands.
 * fetchAndSyncCentralHistory purges local test rows and week-old rows, fetches the server's list,
 * and inserts only entries that are absent locally and were not just purged. DAO and network calls
 * run on Dispatchers.IO and share one OkHttpClient and one Gson.
 */
package com.evrerix.requestapp.data.repository

import com.google.gson.Gson
import com.evrerix.requestapp.data.local.MovieDao
import com.evrerix.requestapp.data.local.MovieEntity
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.MediaType
import com.evrerix.requestapp.data.model.TelegramStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Concrete implementation of the HistoryRepository interface.
 * Using Room DAO and OkHttp.
 */
class HistoryRepositoryImpl(
    private val movieDao: MovieDao
) : HistoryRepository {

    /**
     * One client is reused for every call so its connection pool is shared; calls use the blocking
     * execute(), which is why each caller wraps them in Dispatchers.IO.
     */
    private val httpClient = OkHttpClient.Builder().build()
    private val gson = Gson()

    /**
     * Each DAO emission is converted element by element, so observers get a fresh MediaItem list
     * whenever the table changes; an empty table gives an empty list.
     */
    override fun getAllHistory(): Flow<List<MediaItem>> {
        return movieDao.getAllHistory().map { entities ->
            entities.map { it.toMediaItem() }
        }
    }

    /**
     * Any exception in the purge, fetch or parse quietly ends the sync; rows inserted before the
     * failure stay in the table.
     */
    override suspend fun fetchAndSyncCentralHistory() {
        withContext(Dispatchers.IO) {
            try {
                // 1. Purge test items from local database
                val idsBeforePurge = movieDao.getAllHistoryList().map { it.id }
                // Ids are captured before both purges so the difference afterwards shows which
                // rows were removed.
                movieDao.purgeTestItems()

                // 2. Purge all items added before the last 7 days (newer than a week only)
                val weekThreshold = System.currentTimeMillis() - (7L * 24 * 60 * 60 * 1000)
                // The threshold is now minus 604,800,000 ms (7 × 24 × 60 × 60 × 1000); the DAO
                // decides which timestamp it compares.
                movieDao.purgeOldAddedItems(weekThreshold)
                // List minus set: ids [1, 2, 3] before and {2} after give [1, 3], and the merge
                // below refuses those ids.
                val purgedIds = idsBeforePurge - movieDao.getAllHistoryList().map { it.id }.toSet()

                // 3. Fetch central history from dedicated PHP endpoint
                val request = Request.Builder()
                    .url("https://history.example/requests/history_api.php")
                    .get()
                    .build()

                val response = httpClient.newCall(request).execute()
                // A null body becomes an empty string, which the blank check below treats like a
                // failed response; the body is read before close() because it cannot be read
                // afterwards.
                val bodyStr = response.body?.string() ?: ""
                response.close()

                if (response.isSuccessful && bodyStr.isNotBlank()) {
                    // A body that is not a JSON object throws here and ends the sync through the
                    // outer catch.
                    val root = JSONObject(bodyStr)
                    // A missing or non-array "history" key yields null, so nothing is merged.
                    val historyArray = root.optJSONArray("history")
                    if (historyArray != null) {
                        for (i in 0 until historyArray.length()) {
                            // getJSONObject throws on a non-object element, which stops the loop
                            // for every remaining entry.
                            val obj = historyArray.getJSONObject(i)
                            // An entry without an id takes the current time in ms as its id.
                            val id = obj.optLong("id", System.currentTimeMillis())
                            val title = obj.optString("title", "")
                            val typeStr = obj.optString("type", "Movie")
                            val year = obj.optString("year", "")
                            val posterUrl = obj.optString("poster_url", "")
                            val requestedByUsername = obj.optString("user", "")
                            val statusStr = obj.optString("status", "SENT")

                            // Entries with an empty or whitespace-only title are dropped.
                            if (title.isBlank()) continue
                            // The merge brings back no row just purged, nor any test item.
                            if (id in purgedIds || title.startsWith("TEST-", ignoreCase = true)) continue

                            val titleLower = title.lowercase()
                            if (titleLower.contains("need for speed")) continue

                            // Map string type back to MediaType
                            val mediaType = if (typeStr.equals("TV Show", ignoreCase = true) || typeStr.equals("tv", ignoreCase = true)) {
                                // Only "TV Show" or "tv", in any case, map to TV_SHOW; any other
                                // string, including the default "Movie", becomes MOVIE.
                                MediaType.TV_SHOW
                            } else {
                                MediaType.MOVIE
                            }

                            // Map status
                            val status = TelegramStatus.fromString(statusStr)

                            // Fields missing from the JSON fall back to the defaults read above:
                            // empty strings, "Movie" and "SENT".
                            val cloudItem = MediaItem(
                                id = id,
                                title = title,
                                type = mediaType,
                                year = year,
                                posterUrl = posterUrl,
                                requestedByUsername = requestedByUsername,
                                telegramStatus = status
                            )

                            // Insert into Room database if it does not exist locally
                            val existing = movieDao.getById(id)
                            // Local rows win: a server entry whose id already exists is not
                            // applied, so server-side changes to that row are not pulled in.
                            if (existing == null) {
                                movieDao.insert(MovieEntity.fromMediaItem(cloudItem))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore silent failures
            }
        }
    }

    /**
     * Returns null when no row has that id.
     */
    override suspend fun getById(id: Long): MediaItem? {
        return withContext(Dispatchers.IO) {
            movieDao.getById(id)?.toMediaItem()
        }
    }

    override suspend fun saveItem(item: MediaItem): Long {
        return withContext(Dispatchers.IO) {
            // The id returned by insert is copied into the item before syncing, so the server gets
            // the same id the local table uses; the id is returned even if the sync fails.
            val id = movieDao.insert(MovieEntity.fromMediaItem(item))
            // Sync new item to central history
            try {
                syncHistoryToServer(item.copy(id = id))
            } catch (e: Exception) {
                // Silent fail
            }
            id
        }
    }

    override suspend fun updateItem(item: MediaItem) {
        withContext(Dispatchers.IO) {
            movieDao.update(MovieEntity.fromMediaItem(item))
            try {
                // Posts the same payload as saveItem, so creation and update reach the server in
                // the same form.
                syncHistoryToServer(item)
            } catch (e: Exception) {
                // Silent fail
            }
        }
    }

    override suspend fun deleteItem(item: MediaItem) {
        withContext(Dispatchers.IO) {
            // The row is matched from the entity built from the item, then the server is asked to
            // delete the same id.
            movieDao.delete(MovieEntity.fromMediaItem(item))
            // Sync on server delete
            try {
                deleteHistoryFromServer(item.id)
            } catch (e: Exception) {
                // Silent fail
            }
        }
    }

    override suspend fun deleteById(id: Long) {
        withContext(Dispatchers.IO) {
            movieDao.deleteById(id)
            try {
                deleteHistoryFromServer(id)
            } catch (e: Exception) {
                // Silent fail
            }
        }
    }

    /**
     * Only the local row changes; the server keeps its old status until the item is saved or
     * updated again.
     */
    override suspend fun updateStatus(id: Long, status: TelegramStatus) {
        withContext(Dispatchers.IO) {
            // The status is stored as the enum constant's name, the same form sent to the server
            // as "status".
            movieDao.updateTelegramStatus(id, status.name)
        }
    }

    override suspend fun countRequestsByMinTimestamp(username: String, minTimestamp: Long): Int {
        return withContext(Dispatchers.IO) {
            // The DAO counts rows for that username from minTimestamp onward; the caller picks the
            // window.
            movieDao.countRequestsByUsernameInTimeWindow(username, minTimestamp)
        }
    }

    private suspend fun syncHistoryToServer(item: MediaItem) {
        withContext(Dispatchers.IO) {
            try {
                // Keys match the ones fetchAndSyncCentralHistory reads; type is sent as
                // displayName, and on fetch only "TV Show" or "tv" map back to TV_SHOW.
                val payload = mapOf(
                    "id" to item.id,
                    "title" to item.title,
                    "type" to item.type.displayName,
                    "year" to item.year,
                    "poster_url" to item.posterUrl,
                    "user" to item.requestedByUsername,
                    "status" to item.telegramStatus.name
                )
                val jsonString = gson.toJson(payload)
                val requestBody = jsonString.toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("https://history.example/requests/history_api.php")
                    .post(requestBody)
                    .build()
                // The response code is not checked; closing the response releases the connection.
                val res = httpClient.newCall(request).execute()
                res.close()
            } catch (e: Exception) {
                // Fail silently
            }
        }
    }

    private suspend fun deleteHistoryFromServer(id: Long) {
        withContext(Dispatchers.IO) {
            try {
                // Only the id is sent, as a JSON body on an HTTP DELETE.
                val payload = mapOf("id" to id)
                val jsonString = gson.toJson(payload)
                val requestBody = jsonString.toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("https://history.example/requests/history_api.php")
                    .delete(requestBody)
                    .build()
                val res = httpClient.newCall(request).execute()
                res.close()
            } catch (e: Exception) {
                // Fail silently
            }
        }
    }
}
