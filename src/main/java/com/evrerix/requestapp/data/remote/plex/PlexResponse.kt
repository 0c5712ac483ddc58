package com.evrerix.requestapp.data.remote.plex

import com.google.gson.annotations.SerializedName

data class PlexResponse(
    @SerializedName("MediaContainer") val mediaContainer: PlexMediaContainer? = null
)

/**
 * Sections answer with Directory entries; section items and search with Metadata entries.
 */
data class PlexMediaContainer(
    val size: Int? = null,
    @SerializedName("Directory") val directory: List<PlexDirectory>? = null,
    @SerializedName("Metadata") val metadata: List<PlexMetadata>? = null
)

data class PlexDirectory(
    val key: String? = null,
    val title: String? = null,
    val type: String? = null
)

data class PlexMetadata(
    val ratingKey: String? = null,
    val title: String? = null,
    val originalTitle: String? = null,
    val year: Int? = null,
    val type: String? = null
)
