/*
 * Room row for the movies_telegram_list table that mirrors a MediaItem field for field and
 * converts in both directions. The media type and Telegram status are kept as enum-name strings.
 * toMediaItem turns those strings back into enums through the fromString helpers, and
 * fromMediaItem writes them with name.
 */
package com.evrerix.requestapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.MediaType
import com.evrerix.requestapp.data.model.TelegramStatus

/**
 * An id of 0 lets Room assign the key on insert. partNumber and requestedByUsername default to
 * empty strings so callers can omit them. telegramStatus must hold the exact enum names, because
 * the DAO queries compare it to the literal strings 'ADDED' and 'PENDING'.
 */
@Entity(tableName = "movies_telegram_list")
data class MovieEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val originalTitle: String,
    val type: String,
    val year: String,
    val genre: String,
    val description: String,
    val imdbRating: String,
    val imdbId: String,
    val imdbUrl: String,
    val posterUrl: String,
    val releaseDate: String,
    val runtime: String,
    val director: String,
    val cast: String,
    val country: String,
    val language: String,
    val seasons: String,
    val episodes: String,
    val streamingInfo: String,
    val partNumber: String = "",
    val requestedByUsername: String = "",
    val telegramPostText: String,
    val dateAdded: Long,
    val telegramStatus: String // stored as Enum name
) {
    /**
     * Type and telegramStatus pass through fromString, so whatever those helpers return for an
     * unrecognized stored name is what the item receives.
     */
    fun toMediaItem(): MediaItem {
        return MediaItem(
            id = id,
            title = title,
            originalTitle = originalTitle,
            type = MediaType.fromString(type),
            year = year,
            genre = genre,
            description = description,
            imdbRating = imdbRating,
            imdbId = imdbId,
            imdbUrl = imdbUrl,
            posterUrl = posterUrl,
            releaseDate = releaseDate,
            runtime = runtime,
            director = director,
            cast = cast,
            country = country,
            language = language,
            seasons = seasons,
            episodes = episodes,
            streamingInfo = streamingInfo,
            partNumber = partNumber,
            requestedByUsername = requestedByUsername,
            telegramPostText = telegramPostText,
            dateAdded = dateAdded,
            telegramStatus = TelegramStatus.fromString(telegramStatus)
        )
    }

    companion object {
        /**
         * Enums are written by name, so a status whose name is PENDING is stored as the text
         * 'PENDING', the form the DAO filters match. The item's id is copied across, so an item
         * with id 0 is inserted as a new row, while a nonzero id points at an existing row for
         * update or delete.
         */
        fun fromMediaItem(item: MediaItem): MovieEntity {
            return MovieEntity(
                id = item.id,
                title = item.title,
                originalTitle = item.originalTitle,
                type = item.type.name,
                year = item.year,
                genre = item.genre,
                description = item.description,
                imdbRating = item.imdbRating,
                imdbId = item.imdbId,
                imdbUrl = item.imdbUrl,
                posterUrl = item.posterUrl,
                releaseDate = item.releaseDate,
                runtime = item.runtime,
                director = item.director,
                cast = item.cast,
                country = item.country,
                language = item.language,
                seasons = item.seasons,
                episodes = item.episodes,
                streamingInfo = item.streamingInfo,
                partNumber = item.partNumber,
                requestedByUsername = item.requestedByUsername,
                telegramPostText = item.telegramPostText,
                dateAdded = item.dateAdded,
                telegramStatus = item.telegramStatus.name
            )
        }
    }
}
