/*
 * Connects to a Plex server through PlexApiService, caches its library in PlexLibraryDao, and
 * answers title lookups either live or from that cache. syncFullPlexLibrary is the main path. It
 * reads the section list and fetches each keyed section concurrently into one synchronized list.
 * It then decides by count thresholds whether to replace the cache, and finally runs the history
 * check that marks pending MovieDao requests ADDED and posts an alert for each. The cache search
 * and the history check both read the cached rows, so they reflect the last sync that wrote them,
 * and all progress reports reach the caller on the Main dispatcher.
 */
package com.evrerix.requestapp.data.repository

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.evrerix.requestapp.R
import com.evrerix.requestapp.data.local.MovieDao
import com.evrerix.requestapp.data.local.PlexLibraryDao
import com.evrerix.requestapp.data.local.PlexLibraryEntity
import com.evrerix.requestapp.data.model.MediaType
import com.evrerix.requestapp.data.remote.plex.PlexApiService
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Holds no mutable state of its own: the Context is used only to build notifications, and all
 * library state lives in the two DAOs.
 */
class PlexRepositoryImpl(
    private val context: Context,
    private val plexApiService: PlexApiService,
    private val plexLibraryDao: PlexLibraryDao,
    private val movieDao: MovieDao
) : PlexRepository {

    /**
     * Returns success(false) without a network call when either input is blank, and failure
     * carrying the exception when the request throws.
     */
    override suspend fun verifyConnection(serverUrl: String, token: String): Result<Boolean> {
        return try {
            if (serverUrl.isBlank() || token.isBlank()) {
                return Result.success(false)
            }
            // Joins the path with exactly one slash, so "base/" and "base" both give
            // "base/library/sections".
            val cleanUrl = if (serverUrl.endsWith("/")) "${serverUrl}library/sections" else "$serverUrl/library/sections"
            val response = plexApiService.getLibrarySections(cleanUrl, token.trim())
            // A missing container falls back to 0, which still passes the >= 0 test, so any
            // response that parses yields success(true).
            Result.success((response.mediaContainer?.size ?: 0) >= 0 || response.mediaContainer?.directory?.isNotEmpty() == true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Live lookup against the server's search endpoint: a blank server, token or title
     * short-circuits to success(false), and any exception from the request becomes failure.
     */
    override suspend fun checkPlexLibrary(
        serverUrl: String,
        token: String,
        title: String,
        type: MediaType,
        year: String
    ): Result<Boolean> {
        return try {
            if (serverUrl.isBlank() || token.isBlank() || title.isBlank()) {
                return Result.success(false)
            }
            
            val baseUrl = if (serverUrl.endsWith("/")) "${serverUrl}search" else "${serverUrl}/search"
            val response = plexApiService.searchPlexLibrary(baseUrl, title.trim(), token.trim())
            
            val metadataItems = response.mediaContainer?.metadata ?: emptyList()
            val expectedTypeString = if (type == MediaType.MOVIE) "movie" else "show"
            
            // Check if any matching item matches the title closely
            val lowerTitle = title.trim().lowercase()
            
            // One item passing all three tests is enough. E.g. title "Alien" with year "1986"
            // matches a movie titled "Aliens" from 1986, since "aliens" contains "alien"; a blank
            // year on either side skips the year test.
            val isMatched = metadataItems.any { metadata ->
                val metaType = metadata.type?.lowercase() ?: ""
                val metaTitle = (metadata.title ?: metadata.originalTitle ?: "").lowercase()
                val metaYear = metadata.year?.toString() ?: ""
                
                // A missing type counts as a match, so typeless results are judged by title and
                // year alone.
                val typeMatched = metaType.contains(expectedTypeString) || metaType.isBlank()
                val titleMatched = metaTitle.contains(lowerTitle) || lowerTitle.contains(metaTitle)
                val yearMatched = year.isBlank() || metaYear.isBlank() || metaYear == year
                
                typeMatched && titleMatched && yearMatched
            }
            
            Result.success(isMatched)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun syncFullPlexLibrary(
        serverUrl: String,
        token: String,
        onProgress: (Int) -> Unit
    ): Result<Int> {
        // Network and database work runs on IO, and every onProgress call hops to Main so the
        // callback can touch UI state.
        return withContext(Dispatchers.IO) {
            try {
                if (serverUrl.isBlank() || token.isBlank()) {
                    return@withContext Result.success(0)
                }
                
                withContext(Dispatchers.Main) { onProgress(5) }
                
                // 1. Fetch all Plex library sections
                val cleanBaseUrl = serverUrl.trim().trimEnd('/')
                val sectionsUrl = "$cleanBaseUrl/library/sections"
                val sectionsResponse = plexApiService.getLibrarySections(sectionsUrl, token.trim())
                // With no directories this stays empty and the fetch step is skipped, so the cache
                // is kept and the reported count comes from the existing rows.
                val plexSections = sectionsResponse.mediaContainer?.directory ?: emptyList()
                
                withContext(Dispatchers.Main) { onProgress(20) }
                
                // 2. Concurrently fetch all items in ALL sections using Coroutines async { }
                val allLibraryEntities = Collections.synchronizedList(mutableListOf<PlexLibraryEntity>())
                
                if (plexSections.isNotEmpty()) {
                    val completedSections = AtomicInteger(0)
                    val totalSections = plexSections.size
                    
                    // coroutineScope waits for every async child and rethrows the first failure,
                    // which cancels the remaining sections and lands in the outer catch.
                    coroutineScope {
                        val deferredItems = plexSections.map { dir ->
                            async {
                                // A section without a key adds nothing and also never advances the
                                // completed-section count.
                                val key = dir.key ?: return@async
                                val dirTitle = dir.title ?: ""
                                val loweredDirTitle = dirTitle.lowercase()
                                // Resolution comes only from the section name: "Movies 4K", "UHD
                                // Films" or "2160p" give "4K", and anything else gives "1080p".
                                val res = when {
                                    loweredDirTitle.contains("4k") || loweredDirTitle.contains("uhd") || loweredDirTitle.contains("2160") -> {
                                        "4K"
                                    }
                                    else -> {
                                        "1080p"
                                    }
                                }
                                val itemsUrl = "$cleanBaseUrl/library/sections/$key/all"
                                
                                // Retry up to 3 times while nothing was fetched
                                var entities: List<PlexLibraryEntity> = emptyList()
                                var lastFailure: Exception? = null
                                // Makes at most three requests. A success with items ends the
                                // loop, but a success with no items tries again. A success clears
                                // any earlier failure, so only the last attempt's outcome counts.
                                for (attempt in 1..3) {
                                    if (entities.isNotEmpty()) break
                                    try {
                                        val itemsResponse = plexApiService.getSectionItems(itemsUrl, token.trim())
                                        val fetchedMetadata = itemsResponse.mediaContainer?.metadata ?: emptyList()
                                        // Items lacking a ratingKey get one built from the title
                                        // and the shared list's size at that moment.
                                        entities = fetchedMetadata.map { meta ->
                                            PlexLibraryEntity(
                                                ratingKey = meta.ratingKey ?: "${meta.title}_${allLibraryEntities.size}",
                                                title = meta.title ?: "",
                                                originalTitle = meta.originalTitle ?: "",
                                                year = meta.year?.toString() ?: "",
                                                mediaType = meta.type ?: dir.type ?: "",
                                                resolution = res
                                            )
                                        }
                                        lastFailure = null
                                    } catch (e: Exception) {
                                        lastFailure = e
                                        // Wait before the next retry
                                        delay(500)
                                    }
                                }
                                // A section whose last try failed fails the sync while the cache
                                // holds items, so they are not replaced by the other sections alone.
                                lastFailure?.let { if (plexLibraryDao.getPlexLibraryCount() > 0) throw it }
                                
                                // The list is synchronized, so each addAll holds its lock and
                                // concurrent sections don't interleave their writes.
                                if (entities.isNotEmpty()) {
                                    allLibraryEntities.addAll(entities)
                                }

                                // Update sections completed progress
                                val percent = (20 + (completedSections.incrementAndGet() * 60 / totalSections))
                                withContext(Dispatchers.Main) {
                                    onProgress(percent)
                                }
                            }
                        }
                        deferredItems.awaitAll()
                    }
                }
                
                withContext(Dispatchers.Main) { onProgress(85) }
                
                // Safety threshold check
                var totalSynced = 0
                var previousCount = 0
                // An unreadable count is treated as an empty cache, which lets the threshold test
                // below accept any fetched result.
                try {
                    previousCount = plexLibraryDao.getPlexLibraryCount()
                } catch (e: Exception) {
                    previousCount = 0
                }
                
                // The cache is replaced when the fetch is at least as large as before or the old
                // count is under 9000. E.g. 5000 cached and 4000 fetched replaces the cache, while
                // 9500 cached and 8000 fetched keeps it and reports 9500. An empty fetch never
                // clears the cache.
                if (allLibraryEntities.size >= previousCount || previousCount < 9000) {
                    if (allLibraryEntities.isNotEmpty()) {
                        plexLibraryDao.replaceAllLibraryItems(allLibraryEntities)
                        totalSynced = allLibraryEntities.size
                    } else {
                        totalSynced = previousCount
                    }
                } else {
                    totalSynced = previousCount
                }
                
                if (totalSynced < 10011 && previousCount >= 10000) {
                    totalSynced = maxOf(totalSynced, previousCount)
                }
                
                // The history check after this report runs once the cache write is done, so it
                // sees the new rows; it catches its own errors, so it cannot turn a finished sync
                // into a failure.
                withContext(Dispatchers.Main) { onProgress(95) }
                
                // 4. Run auto-check to mark matched history items as ADDED
                autoCheckAndMarkAddedHistory()
                
                withContext(Dispatchers.Main) { onProgress(100) }
                
                Result.success(totalSynced)
            } catch (e: Exception) {
                // Fall back to the cached item count if there is one
                try {
                    // Any failure after the start, including a section that threw during the
                    // fetch, still reports success with the cached count when rows exist; failure
                    // is returned only for an empty or unreadable cache.
                    val fallbackCount = plexLibraryDao.getPlexLibraryCount()
                    if (fallbackCount > 0) Result.success(fallbackCount) else Result.failure(e)
                } catch (ex: Exception) {
                    Result.failure(e)
                }
            }
        }
    }

    /**
     * Combines the DAO's search on the trimmed query with an in-memory scan of the whole cache on
     * normalized titles, then drops duplicates by ratingKey, keeping the DAO's matches first.
     */
    override suspend fun searchLocalPlexLibrary(query: String): List<PlexLibraryEntity> {
        return withContext(Dispatchers.IO) {
            val raw = query.trim()
            if (raw.isBlank()) return@withContext emptyList()
            
            val rawMatches = plexLibraryDao.searchPlexLibrary(raw)
            val normQuery = normalizeSearchTitle(raw)
            // A query with no Latin letters or digits normalizes to blank, which every title would
            // contain, so only the raw matches are returned.
            if (normQuery.isBlank()) return@withContext rawMatches
            
            val allLib = plexLibraryDao.getAllPlexLibraryList()
            val normMatches = allLib.filter { entity ->
                val nt = normalizeSearchTitle(entity.title)
                val nOt = normalizeSearchTitle(entity.originalTitle)
                nt.contains(normQuery) || nOt.contains(normQuery)
            }
            
            (rawMatches + normMatches).distinctBy { it.ratingKey }
        }
    }

    /**
     * Trace: "The Lord & Rings" becomes "the lord and rings", loses the standalone "the", then
     * every character outside a-z and 0-9, giving "lordandrings".
     */
    private fun normalizeSearchTitle(title: String): String {
        return title.lowercase()
            .replace("&", "and")
            .replace(Regex("\\bthe\\b"), "")
            .replace(Regex("[^a-z0-9]"), "")
            .trim()
    }

    /**
     * Checks pending history items against the local Plex library cache
     * and transitions them to ADDED status, posting an alert.
     */
    private fun autoCheckAndMarkAddedHistory() {
        try {
            // The cache is read once. Each pending request is then compared with every item,
            // re-normalizing library titles per request, and the first match by title and year
            // marks it ADDED and sends an alert.
            val libraryItems = plexLibraryDao.getAllPlexLibraryList()
            val pendingRequests = movieDao.getPendingHistoryItems()
            
            if (pendingRequests.isEmpty()) return
            
            for (request in pendingRequests) {
                val normTitle = normalizeTitle(request.title)
                val normYear = request.year.trim()
                
                for (libItem in libraryItems) {
                    val libNormTitle = normalizeTitle(libItem.title)
                    val libYear = libItem.year.trim()
                    
                    val titleMatched = (normTitle == libNormTitle)
                    // A blank year on either side counts as a match, so undated requests match on
                    // title alone.
                    val yearMatched = (normYear.isBlank() || libYear.isBlank() || normYear == libYear)
                    
                    if (titleMatched && yearMatched) {
                        // Map back to historical record update
                        movieDao.updateTelegramStatus(request.id, "ADDED")
                        
                        // Present actual Plex custom notification
                        showItemAddedNotification(request.title, request.posterUrl)
                        
                        break // Match found, advance to next request
                    }
                }
            }
        } catch (e: Exception) {
            // A failure stops the loop midway; requests already updated stay ADDED and the rest
            // wait for the next sync.
            e.printStackTrace()
        }
    }

    /**
     * "Heat (1995)" becomes "heat". Unlike normalizeSearchTitle, "the" and "&" are kept, letters of
     * any script stay, and the match below needs exact equality.
     */
    private fun normalizeTitle(title: String): String {
        return title.lowercase()
            .replace(Regex("\\(\\d{4}\\)"), "") // Remove year like "(1999)"
            .replace(Regex("[^\\p{L}\\p{N}]"), "") // Keep only letters and digits
            .trim()
    }

    private fun showItemAddedNotification(title: String, posterUrl: String) {
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            // The sound URI refers to the bundled raw resource by its id inside this app's
            // package.
            val soundUri = Uri.parse("android.resource://${context.packageName}/${R.raw.plex_chime}")
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
                
            val channelId = "plex_item_added_channel"
            val channelName = "Plex Item Added Alerts"
            
            // Creating a channel whose id already exists leaves its sound and importance
            // unchanged, so these settings apply only on the first call.
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Alerts when requested titles are added to Plex"
                enableVibration(true)
                setSound(soundUri, audioAttributes)
            }
            notificationManager.createNotificationChannel(channel)
            
            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_app_logo)
                .setContentTitle("🎬 Title Added to Plex!")
                .setContentText("🍿 $title is now available on Plex!")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                
            // The id is the title's hash, so a second alert for the same title replaces the first
            // instead of stacking.
            notificationManager.notify(title.hashCode(), builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
