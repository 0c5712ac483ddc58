/*
 * Converts responses from TmdbApiService into the app's SearchResultItem and MediaItem models.
 * Each public call is wrapped in a Result, so network or parsing exceptions come back as failures
 * instead of being thrown. Search strips a trailing year, keeps only movie or tv entries, and
 * retries once with a lowercased query when nothing matches. The trending, upcoming and
 * airing-today lists are each cut to ten items. The details call gathers credits, genres,
 * countries, languages and an IMDb link into one MediaItem. The class keeps no state besides the
 * injected service, so its methods can be called in any order.
 */
package com.evrerix.requestapp.data.repository

import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.MediaType
import com.evrerix.requestapp.data.model.SearchResultItem
import com.evrerix.requestapp.data.remote.tmdb.TmdbApiService
import com.evrerix.requestapp.data.remote.tmdb.TmdbSearchResult

class MediaRepositoryImpl(
    private val apiService: TmdbApiService
) : MediaRepository {
    
    /**
     * Returns success with an empty list when the query is blank or when both attempts find
     * nothing. It returns failure only when the first request or its mapping throws, because a
     * failing fallback is swallowed. The year regex is anchored to the end, so "Dune (2021)" is
     * sent as "Dune", but "Dune (2021) Part Two" is sent unchanged.
     */
    override suspend fun searchMedia(
        apiKey: String,
        query: String,
        filterType: MediaType?
    ): Result<List<SearchResultItem>> {
        return try {
            // Strip a trailing year in parentheses (e.g., "Movie Name (2023)" -> "Movie Name")
            val cleanQuery = query.replace(Regex("\\(\\d{4}\\)$"), "").trim()
            
            // Return empty results for empty queries instead of making API calls
            if (cleanQuery.isBlank()) {
                return Result.success(emptyList())
            }

            val searchResponse = apiService.searchMulti(apiKey, cleanQuery)
            
            // A null results list becomes an empty list. With filterType set, only the matching
            // mediaType string survives; without it, any mediaType other than movie or tv is
            // dropped before mapping.
            val results = searchResponse.results
                ?.filter { result ->
                    // Filter by type if specified
                    if (filterType != null) {
                        result.mediaType == when (filterType) {
                            MediaType.MOVIE -> "movie"
                            MediaType.TV_SHOW -> "tv"
                        }
                    } else {
                        // Only include movie and tv results
                        result.mediaType == "movie" || result.mediaType == "tv"
                    }
                }
                ?.map { it.toSearchResultItem() }
                ?: emptyList()

            // The fallback runs whenever the filtered list is empty, so a response whose hits were
            // all removed by the filter also leads to a second request.
            if (results.isNotEmpty()) {
                Result.success(results)
            } else {
                // Fallback: search again with the lowercased query
                try {
                    // Uses the same filter and mapping as the first attempt; this branch yields
                    // success whether it finds results or not.
                    val fallbackResponse = apiService.searchMulti(apiKey, cleanQuery.lowercase())
                    val fallbackResults = fallbackResponse.results
                        ?.filter { result ->
                            if (filterType != null) {
                                result.mediaType == when (filterType) {
                                    MediaType.MOVIE -> "movie"
                                    MediaType.TV_SHOW -> "tv"
                                }
                            } else {
                                result.mediaType == "movie" || result.mediaType == "tv"
                            }
                        }
                        ?.map { it.toSearchResultItem() }
                        ?: emptyList()
                    Result.success(fallbackResults)
                } catch (innerEx: Exception) {
                    // Return empty list if the fallback search fails too
                    Result.success(emptyList())
                }
            }
        } catch (e: Exception) {
            // Reached when the first searchMulti call or the mapping of its results throws.
            Result.failure(e)
        }
    }
    
    /**
     * Any type other than MOVIE takes the TV endpoint. Only the first ten results are kept. The
     * title falls back from title to originalTitle and then to empty, and year is the first four
     * characters of the date, so "2023-07-21" gives "2023".
     */
    override suspend fun getTrendingMedia(apiKey: String, type: MediaType): Result<List<SearchResultItem>> {
        return try {
            // A blank apiKey is swapped for a fixed literal key string instead of being rejected.
            // The upcoming, airing-today and details calls do the same.
            val currentKey = apiKey.ifBlank { "YOUR_TMDB_API_KEY" }
            val response = if (type == MediaType.MOVIE) {
                apiService.getTrendingMovies(currentKey)
            } else {
                apiService.getTrendingTv(currentKey)
            }
            val results = response.results?.take(10)?.map { result ->
                val title = if (type == MediaType.MOVIE) result.title ?: result.originalTitle ?: "" else result.name ?: result.originalName ?: ""
                val date = if (type == MediaType.MOVIE) result.releaseDate ?: "" else result.firstAirDate ?: ""
                // originalTitle is left empty here, unlike in search results, and mediaType comes
                // from the requested type rather than from the response.
                SearchResultItem(
                    tmdbId = result.id,
                    title = title,
                    originalTitle = "",
                    year = date.take(4),
                    mediaType = type,
                    overview = result.overview ?: "",
                    posterUrl = if (!result.posterPath.isNullOrEmpty()) "https://image.tmdb.org/t/p/w500${result.posterPath}" else ""
                )
            } ?: emptyList()
            Result.success(results)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Every item is tagged as MOVIE and built from the movie title and release-date fields. It
     * uses the same ten-item cap and poster rule as the trending list.
     */
    override suspend fun getUpcomingDigitalMovies(apiKey: String): Result<List<SearchResultItem>> {
        return try {
            val currentKey = apiKey.ifBlank { "YOUR_TMDB_API_KEY" }
            val response = apiService.getUpcomingDigitalMovies(currentKey)
            val results = response.results?.take(10)?.map { result ->
                SearchResultItem(
                    tmdbId = result.id,
                    title = result.title ?: result.originalTitle ?: "",
                    originalTitle = "",
                    year = (result.releaseDate ?: "").take(4),
                    mediaType = MediaType.MOVIE,
                    overview = result.overview ?: "",
                    posterUrl = if (!result.posterPath.isNullOrEmpty()) "https://image.tmdb.org/t/p/w500${result.posterPath}" else ""
                )
            } ?: emptyList()
            Result.success(results)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Every item is tagged as TV_SHOW and built from name, originalName and firstAirDate, capped
     * at ten like the other lists.
     */
    override suspend fun getTvAiringToday(apiKey: String): Result<List<SearchResultItem>> {
        return try {
            val currentKey = apiKey.ifBlank { "YOUR_TMDB_API_KEY" }
            val response = apiService.getTvAiringToday(currentKey)
            val results = response.results?.take(10)?.map { result ->
                SearchResultItem(
                    tmdbId = result.id,
                    title = result.name ?: result.originalName ?: "",
                    originalTitle = "",
                    year = (result.firstAirDate ?: "").take(4),
                    mediaType = MediaType.TV_SHOW,
                    overview = result.overview ?: "",
                    posterUrl = if (!result.posterPath.isNullOrEmpty()) "https://image.tmdb.org/t/p/w500${result.posterPath}" else ""
                )
            } ?: emptyList()
            Result.success(results)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Makes one request per call, chosen by type, and any non-MOVIE type takes the TV branch. Each
     * missing optional section becomes an empty string in the MediaItem text fields rather than
     * null.
     */
    override suspend fun getMediaDetails(
        apiKey: String,
        tmdbId: Long,
        type: MediaType
    ): Result<MediaItem> {
        return try {
            val actualKey = apiKey.ifBlank { "YOUR_TMDB_API_KEY" }
            val mediaItem = if (type == MediaType.MOVIE) {
                val details = apiService.getMovieDetails(tmdbId, actualKey)
                
                // Joins every crew member whose job is Director in any letter case, so two
                // co-directors give "A, B". A missing crew list gives an empty string.
                val director = details.credits?.crew
                    ?.filter { it.job.equals("Director", ignoreCase = true) }
                    ?.joinToString(", ") { it.name } ?: ""
                
                // Takes the first six cast entries in the order the response lists them.
                val cast = details.credits?.cast
                    ?.take(6)
                    ?.joinToString(", ") { it.name } ?: ""
                
                val genres = details.genres?.joinToString(", ") { it.name } ?: ""
                val countries = details.countries?.mapNotNull { it.name }?.joinToString(", ") ?: ""
                // Prefers englishName and falls back to name. Entries where both are null are
                // dropped instead of showing up as blanks.
                val languages = details.languages?.mapNotNull { it.englishName ?: it.name }?.joinToString(", ") ?: ""
                
                // The id is trimmed, and the IMDb title URL is built only when the trimmed id is
                // non-blank.
                val imdbId = details.externalIds?.imdbId?.trim() ?: ""
                val imdbUrl = if (imdbId.isNotBlank()) "https://www.imdb.com/title/$imdbId/" else ""
                
                // voteAverage is formatted with one decimal under Locale.US, so 7.46 becomes "7.5"
                // with a dot on any device locale. A runtime of 142 becomes "142 min".
                MediaItem(
                    title = details.title ?: "",
                    originalTitle = details.originalTitle ?: "",
                    type = MediaType.MOVIE,
                    year = details.releaseDate?.take(4) ?: "",
                    genre = genres,
                    description = details.overview ?: "",
                    imdbRating = details.voteAverage?.let { String.format(java.util.Locale.US, "%.1f", it) } ?: "",
                    imdbId = imdbId,
                    imdbUrl = imdbUrl,
                    posterUrl = if (!details.posterPath.isNullOrEmpty()) "https://image.tmdb.org/t/p/w500${details.posterPath}" else "",
                    releaseDate = details.releaseDate ?: "",
                    runtime = details.runtime?.let { "$it min" } ?: "",
                    director = director,
                    cast = cast,
                    country = countries,
                    language = languages,
                    seasons = ""
                )
            } else {
                val details = apiService.getTvDetails(tmdbId, actualKey)
                
                // Unlike the movie branch, TV crew members with the job Creator are joined along
                // with Directors.
                val director = details.credits?.crew
                    ?.filter { it.job.equals("Director", ignoreCase = true) || it.job.equals("Creator", ignoreCase = true) }
                    ?.joinToString(", ") { it.name } ?: ""
                
                val cast = details.credits?.cast
                    ?.take(6)
                    ?.joinToString(", ") { it.name } ?: ""
                
                val genres = details.genres?.joinToString(", ") { it.name } ?: ""
                val countries = details.countries?.mapNotNull { it.name }?.joinToString(", ") ?: ""
                val languages = details.languages?.mapNotNull { it.englishName ?: it.name }?.joinToString(", ") ?: ""
                
                val imdbId = details.externalIds?.imdbId?.trim() ?: ""
                val imdbUrl = if (imdbId.isNotBlank()) "https://www.imdb.com/title/$imdbId/" else ""
                
                // TV items carry no runtime, and numberOfSeasonsCount falls back to 0 when the
                // response omits the count.
                MediaItem(
                    title = details.name ?: "",
                    originalTitle = details.originalName ?: "",
                    type = MediaType.TV_SHOW,
                    year = details.firstAirDate?.take(4) ?: "",
                    genre = genres,
                    description = details.overview ?: "",
                    imdbRating = details.voteAverage?.let { String.format(java.util.Locale.US, "%.1f", it) } ?: "",
                    imdbId = imdbId,
                    imdbUrl = imdbUrl,
                    posterUrl = if (!details.posterPath.isNullOrEmpty()) "https://image.tmdb.org/t/p/w500${details.posterPath}" else "",
                    releaseDate = details.firstAirDate ?: "",
                    runtime = "",
                    director = director,
                    cast = cast,
                    country = countries,
                    language = languages,
                    seasons = "Season 1",
                    numberOfSeasonsCount = details.numberOfSeasons ?: 0
                )
            }
            Result.success(mediaItem)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Any mediaType other than exactly "movie" is mapped as TV. This depends on searchMedia having
     * already filtered out other types.
     */
    private fun TmdbSearchResult.toSearchResultItem(): SearchResultItem {
        val isMovie = this.mediaType == "movie"
        val title = if (isMovie) {
            this.title ?: this.originalTitle ?: ""
        } else {
            this.name ?: this.originalName ?: ""
        }
        val originalTitle = if (isMovie) {
            this.originalTitle ?: ""
        } else {
            this.originalName ?: ""
        }
        val releaseDate = if (isMovie) {
            this.releaseDate ?: ""
        } else {
            this.firstAirDate ?: ""
        }
        // A missing date gives an empty year instead of failing.
        val year = releaseDate.take(4)
        // The poster path is appended to a fixed w500 image base, and there is no poster URL when
        // the path is null or empty.
        val posterUrl = if (!this.posterPath.isNullOrEmpty()) {
            "https://image.tmdb.org/t/p/w500${this.posterPath}"
        } else {
            ""
        }

        return SearchResultItem(
            tmdbId = this.id,
            title = title,
            originalTitle = originalTitle,
            year = year,
            mediaType = if (isMovie) MediaType.MOVIE else MediaType.TV_SHOW,
            overview = this.overview ?: "",
            posterUrl = posterUrl
        )
    }
}
