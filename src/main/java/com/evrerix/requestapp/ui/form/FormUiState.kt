package com.evrerix.requestapp.ui.form

import com.evrerix.requestapp.data.model.AppSettings
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.MediaType
import com.evrerix.requestapp.data.model.SearchResultItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Search-screen and form-screen state: the search query and results, the media item
 * being edited, Plex library status, detail fetching, preview/send flags, the request
 * counters and the discovery rails (trending/upcomingDigital/tvAiringToday).
 */
data class FormUiState(
    // Search
    val searchQuery: String = "",
    val isSearching: Boolean = false,
    val searchResults: List<SearchResultItem> = emptyList(),
    val searchError: String? = null,
    val showSearchResultsDialog: Boolean = false,
    val mediaItem: MediaItem = MediaItem(),
    val initialMediaItem: MediaItem = MediaItem(),
    val appSettings: AppSettings = AppSettings(),

    // Plex
    val isInPlexLibrary: Boolean = false,
    val isCheckingPlex: Boolean = false,
    val isSyncingLibrary: Boolean = false,
    val syncStatusText: String = "",
    val libraryCount: Int = 0,

    // Details
    val isFetchingDetails: Boolean = false,
    val detailsError: String? = null,
    val isPreviewOpen: Boolean = false,
    val sendWithPoster: Boolean = true,
    val isSendingToTelegram: Boolean = false,
    val sendSuccessMessage: String? = null,
    val sendErrorMessage: String? = null,
    val isSavedToHistoryMessageShown: Boolean = false,
    val requestsRemaining: Int = 5,
    val requestsUsedCount: Int = 0,

    // Discovery rails
    val trendingMediaList: List<SearchResultItem> = emptyList(),
    val upcomingDigitalList: List<SearchResultItem> = emptyList(),
    val tvAiringTodayList: List<SearchResultItem> = emptyList()
) {
    /**
     * VIP detection — admin builds, or a trimmed `requestedByUsername` that starts with
     * the crown emoji marker (`👑`) or the privileged handle prefix (case-insensitive).
     * VIPs are exempt from the request rate limit.
     */
    val isVipUser: Boolean
        get() = appSettings.isAdminBuild || hasVipMark(appSettings.requestedByUsername)

    /** True when a non-VIP user has no requests left. */
    val isRateLimitBlocked: Boolean
        get() = !isVipUser && requestsRemaining <= 0

    /**
     * Far-future release block. Two checks:
     *  - `releaseDate` after `today + 90 days`, or
     *  - `year` after the current calendar year.
     */
    val isFarFutureReleaseBlocked: Boolean
        get() {
            val release = mediaItem.releaseDate.trim()
            val year = mediaItem.year.trim()

            if (release.isNotBlank()) {
                try {
                    val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    val releaseDateParsed = formatter.parse(release)
                    if (releaseDateParsed != null) {
                        val maxAllowed = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 90) }.time
                        if (releaseDateParsed.after(maxAllowed)) return true
                    }
                } catch (_: Exception) {
                }
            }

            if (year.isNotBlank()) {
                try {
                    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
                    if ((year.toIntOrNull() ?: currentYear) > currentYear) return true
                } catch (_: Exception) {
                }
            }

            return false
        }

    /**
     * Low-quality-source warning for movies released strictly between `today-60` and
     * `today+15` days.
     */
    val isCinemaCamWarning: Boolean
        get() {
            if (mediaItem.type != MediaType.MOVIE) return false
            val sourceDate = mediaItem.releaseDate.trim().takeIf { it.isNotBlank() } ?: return false

            return try {
                val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val releaseDate = formatter.parse(sourceDate) ?: return false
                val windowStart = Calendar.getInstance()
                    .apply { add(Calendar.DAY_OF_YEAR, -60) }
                    .time
                val windowEnd = Calendar.getInstance()
                    .apply { add(Calendar.DAY_OF_YEAR, 15) }
                    .time

                releaseDate.after(windowStart) && releaseDate.before(windowEnd)
            } catch (_: Exception) {
                false
            }
        }

    /**
     * Whether the current item is already on Plex — a movie is a straight yes; a series
     * also counts a full-season request (no episode picked, or an All-Seasons season)
     * as "already in library".
     */
    val isPlexBlocked: Boolean
        get() {
            if (!isInPlexLibrary) return false
            return when {
                mediaItem.type == MediaType.MOVIE -> true
                mediaItem.seasons.equals("All Seasons", ignoreCase = true) ||
                    mediaItem.seasons.equals("all", ignoreCase = true) -> true
                mediaItem.episodes.trim().isBlank() -> true
                else -> false
            }
        }
}

/** A trimmed username that starts with the crown emoji marker or the privileged handle prefix. */
internal fun hasVipMark(username: String): Boolean {
    val normalizedUsername = username.trim()
    return normalizedUsername.startsWith("👑") ||
        normalizedUsername.startsWith("@AppOwner", ignoreCase = true)
}
