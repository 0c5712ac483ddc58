package com.evrerix.requestapp.data.remote.tmdb

import com.google.gson.annotations.SerializedName

data class TmdbMovieDetails(
    val id: Long,
    val title: String? = null,
    @SerializedName("original_title") val originalTitle: String? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    val overview: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    val runtime: Int? = null,
    val genres: List<TmdbGenre>? = null,
    @SerializedName("production_countries") val countries: List<TmdbCountry>? = null,
    @SerializedName("spoken_languages") val languages: List<TmdbLanguage>? = null,
    val credits: TmdbCredits? = null,
    @SerializedName("external_ids") val externalIds: TmdbExternalIds? = null
)

data class TmdbTvDetails(
    val id: Long,
    val name: String? = null,
    @SerializedName("original_name") val originalName: String? = null,
    @SerializedName("first_air_date") val firstAirDate: String? = null,
    val overview: String? = null,
    @SerializedName("vote_average") val voteAverage: Double? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("number_of_seasons") val numberOfSeasons: Int? = null,
    val genres: List<TmdbGenre>? = null,
    @SerializedName("production_countries") val countries: List<TmdbCountry>? = null,
    @SerializedName("spoken_languages") val languages: List<TmdbLanguage>? = null,
    val credits: TmdbCredits? = null,
    @SerializedName("external_ids") val externalIds: TmdbExternalIds? = null
)

data class TmdbGenre(val id: Int? = null, val name: String = "")

data class TmdbCountry(@SerializedName("iso_3166_1") val code: String? = null, val name: String? = null)

data class TmdbLanguage(
    @SerializedName("iso_639_1") val code: String? = null,
    @SerializedName("english_name") val englishName: String? = null,
    val name: String? = null
)

data class TmdbCredits(
    val cast: List<TmdbCastMember>? = null,
    val crew: List<TmdbCrewMember>? = null
)

data class TmdbCastMember(val name: String = "", val character: String? = null)

data class TmdbCrewMember(val name: String = "", val job: String? = null)

data class TmdbExternalIds(@SerializedName("imdb_id") val imdbId: String? = null)
