/*
 * Watchlist row stored by Room and converted to and from the app's MediaItem. fromMediaItem writes
 * the item's id into both id and tmdbId, stores the type as its enum name and stamps the current
 * time. toMediaItem reads id back, parses type through MediaType.fromString and maps overview to
 * description and dateSaved to dateAdded.
 */
package com.evrerix.requestapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.MediaType

@Entity(tableName = "watchlist_items")
data class WatchlistEntity(
    @PrimaryKey val id: Long = 0L,
    val tmdbId: Long = 0L,
    val title: String,
    val type: String, // Store MediaType as String
    val year: String,
    val posterUrl: String,
    val releaseDate: String,
    val overview: String,
    val dateSaved: Long = System.currentTimeMillis()
) {
    /**
     * tmdbId is not carried over; the MediaItem id always comes from the id column.
     */
    fun toMediaItem(): MediaItem {
        return MediaItem(
            id = id,
            title = title,
            type = MediaType.fromString(type),
            year = year,
            posterUrl = posterUrl,
            releaseDate = releaseDate,
            description = overview,
            dateAdded = dateSaved
        )
    }

    companion object {
        /**
         * dateSaved is the conversion time, not item.dateAdded, so saving an item again moves it
         * to the top of the dateSaved-descending list.
         */
        fun fromMediaItem(item: MediaItem): WatchlistEntity {
            return WatchlistEntity(
                id = item.id,
                tmdbId = item.id,
                title = item.title,
                type = item.type.name,
                year = item.year,
                posterUrl = item.posterUrl,
                releaseDate = item.releaseDate,
                overview = item.description,
                dateSaved = System.currentTimeMillis()
            )
        }
    }
}
