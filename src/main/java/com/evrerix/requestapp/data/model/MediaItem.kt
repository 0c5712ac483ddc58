/*
 * Describes one movie or TV show, mostly as free-form strings that default to empty, and builds a
 * display name from its title, part number and year.
 */
package com.evrerix.requestapp.data.model

data class MediaItem(
    val id: Long = 0,
    val title: String = "",
    val originalTitle: String = "",
    val type: MediaType = MediaType.MOVIE,
    val year: String = "",
    val genre: String = "",
    val description: String = "",
    val imdbRating: String = "",
    val imdbId: String = "",
    val imdbUrl: String = "",
    val posterUrl: String = "",
    val releaseDate: String = "",
    val runtime: String = "",
    val director: String = "",
    val cast: String = "",
    val country: String = "",
    val language: String = "",
    val seasons: String = "",
    val episodes: String = "",
    val streamingInfo: String = "",
    val partNumber: String = "",
    val requestedByUsername: String = "",
    val numberOfSeasonsCount: Int = 0,
    val telegramPostText: String = "",
    val dateAdded: Long = System.currentTimeMillis(),
    val telegramStatus: TelegramStatus = TelegramStatus.NOT_SENT
) {
    fun getFormattedName(): String {
        // The year is wrapped in parentheses only when it is non-blank, so "2010" becomes "
        // (2010)".
        val yearSuffix = if (year.isNotBlank()) " ($year)" else ""
        // TV shows return the bare title, ignoring both year and part number.
        if (type == MediaType.TV_SHOW) {
            return "$title"
        }
        
        val cleanPart = partNumber.trim()
        // The part is appended only if the title doesn't already end with it, e.g. "Saga" with
        // part "2" and year "2010" gives "Saga 2 (2010)".
        val titleWithPart = if (cleanPart.isNotBlank() && !title.endsWith(cleanPart)) {
            "$title $cleanPart"
        } else {
            title
        }
        return "$titleWithPart$yearSuffix"
    }
}
