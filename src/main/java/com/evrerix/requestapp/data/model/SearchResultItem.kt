package com.evrerix.requestapp.data.model

/**
 * One TMDB search or discovery hit, as MediaRepositoryImpl builds it.
 */
data class SearchResultItem(
    val tmdbId: Long,
    val title: String,
    val originalTitle: String = "",
    val year: String = "",
    val mediaType: MediaType,
    val overview: String = "",
    val posterUrl: String = ""
)
