/*
 * Room table row for one Plex library item, keyed by ratingKey; the optional text fields default
 * to empty strings rather than null.
 */
package com.evrerix.requestapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "plex_library")
data class PlexLibraryEntity(
    @PrimaryKey val ratingKey: String,
    val title: String,
    val originalTitle: String = "",
    val year: String = "",
    val mediaType: String = "",
    val resolution: String = ""
)
