package com.evrerix.requestapp.data.remote.plex

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Plex Media Server in its JSON form. Each call takes its full URL on the server and the
 * X-Plex-Token.
 */
interface PlexApiService {
    @Headers("Accept: application/json")
    @GET
    suspend fun getLibrarySections(@Url url: String, @Header("X-Plex-Token") token: String): PlexResponse

    @Headers("Accept: application/json")
    @GET
    suspend fun getSectionItems(@Url url: String, @Header("X-Plex-Token") token: String): PlexResponse

    @Headers("Accept: application/json")
    @GET
    suspend fun searchPlexLibrary(
        @Url url: String,
        @Query("query") query: String,
        @Header("X-Plex-Token") token: String
    ): PlexResponse
}
