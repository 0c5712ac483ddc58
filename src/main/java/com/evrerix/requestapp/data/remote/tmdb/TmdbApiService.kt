package com.evrerix.requestapp.data.remote.tmdb

import java.time.LocalDate
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * TMDB API v3, relative to https://api.themoviedb.org/3/. Every call carries the api_key query.
 */
interface TmdbApiService {
    @GET("search/multi")
    suspend fun searchMulti(
        @Query("api_key") apiKey: String,
        @Query("query") query: String
    ): TmdbSearchResponse

    @GET("trending/movie/week")
    suspend fun getTrendingMovies(@Query("api_key") apiKey: String): TmdbSearchResponse

    @GET("trending/tv/week")
    suspend fun getTrendingTv(@Query("api_key") apiKey: String): TmdbSearchResponse

    /**
     * Movies whose digital release (release type 4) is today or later, soonest first.
     */
    @GET("discover/movie")
    suspend fun getUpcomingDigitalMovies(
        @Query("api_key") apiKey: String,
        @Query("with_release_type") releaseType: String = "4",
        @Query("release_date.gte") fromDate: String = LocalDate.now().toString(),
        @Query("sort_by") sortBy: String = "release_date.asc"
    ): TmdbSearchResponse

    @GET("tv/airing_today")
    suspend fun getTvAiringToday(@Query("api_key") apiKey: String): TmdbSearchResponse

    @GET("movie/{id}")
    suspend fun getMovieDetails(
        @Path("id") tmdbId: Long,
        @Query("api_key") apiKey: String,
        @Query("append_to_response") append: String = "credits,external_ids"
    ): TmdbMovieDetails

    @GET("tv/{id}")
    suspend fun getTvDetails(
        @Path("id") tmdbId: Long,
        @Query("api_key") apiKey: String,
        @Query("append_to_response") append: String = "credits,external_ids"
    ): TmdbTvDetails
}
