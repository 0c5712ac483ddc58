package com.evrerix.requestapp.data.remote.tmdb

import com.google.gson.annotations.SerializedName

/**
 * The page of results that search, trending and discovery lists answer with.
 */
data class TmdbSearchResponse(
    val page: Int? = null,
    val results: List<TmdbSearchResult>? = null
)

/**
 * A list entry: movies carry title and release_date, shows name and first_air_date. media_type is
 * only present in multi search and trending answers.
 */
data class TmdbSearchResult(
    val id: Long,
    @SerializedName("media_type") val mediaType: String? = null,
    val title: String? = null,
    @SerializedName("original_title") val originalTitle: String? = null,
    val name: String? = null,
    @SerializedName("original_name") val originalName: String? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    @SerializedName("first_air_date") val firstAirDate: String? = null,
    val overview: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null
)
