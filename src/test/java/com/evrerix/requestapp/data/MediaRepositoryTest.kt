/*
 * Tests MediaRepositoryImpl over a real Retrofit TmdbApiService aimed at a MockWebServer under
 * /3/. Each repository call takes the next queued JSON body, and server.takeRequest returns the
 * recorded requests in the same order, so a test can check the exact path and query sent. The
 * tests cover search cleaning and retry, the four ten-item discovery lists, and how movie and show
 * details are mapped from credits and external ids.
 */
package com.evrerix.requestapp.data

import com.evrerix.requestapp.data.model.MediaType
import com.evrerix.requestapp.data.remote.tmdb.TmdbApiService
import com.evrerix.requestapp.data.repository.MediaRepositoryImpl
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MediaRepositoryTest {
    private val server = MockWebServer()
    /**
     * The base URL ends in /3/ so the service's relative endpoints resolve beneath it, and Gson
     * parses each queued body into the response models.
     */
    private val repository = MediaRepositoryImpl(
        Retrofit.Builder().baseUrl(server.url("/3/")).addConverterFactory(GsonConverterFactory.create()).build()
            .create(TmdbApiService::class.java)
    )

    @After
    fun tearDown() = server.shutdown()

    private fun answer(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }

    /**
     * Wraps the given entries as a one-page TMDB results object.
     */
    private fun results(vararg entries: String) = """{"page":1,"results":[${entries.joinToString(",")}]}"""

    @Test
    fun searchStripsTheYearFiltersTheTypeAndRetriesInLowercase() = runBlocking {
        // The first body answers the Dune search. The next two answer the HEAT search, whose first
        // try finds only a person.
        answer(
            results("""{"id":1,"media_type":"movie","title":"Dune","release_date":"2021-09-15","poster_path":"/d.jpg"}""",
                """{"id":2,"media_type":"tv","name":"Dune: Prophecy","first_air_date":"2024-11-17"}""",
                """{"id":3,"media_type":"person","name":"Dune Fan"}"""),
            results("""{"id":3,"media_type":"person","name":"Heat Fan"}"""),
            results("""{"id":4,"media_type":"movie","title":"Heat","original_title":"Heat","release_date":"1995-12-15"}""")
        )
        // The "(2021)" suffix is stripped before the query is sent, as the recorded path shows.
        // For MOVIE, the tv and person results are dropped, and the poster path gets the w500
        // image base.
        val movies = repository.searchMedia("key", "Dune (2021)", MediaType.MOVIE).getOrThrow()
        assertEquals("/3/search/multi?api_key=key&query=Dune", server.takeRequest().path)
        val dune = movies.single()
        assertEquals(listOf("Dune", "2021", "https://image.tmdb.org/t/p/w500/d.jpg"), listOf(dune.title, dune.year, dune.posterUrl))

        // With a null type, persons are still dropped. "HEAT" therefore yields nothing, and the
        // repository retries with the lowercased query. Heat has no poster_path, so posterUrl is
        // empty rather than null.
        val heat = repository.searchMedia("key", "HEAT", null).getOrThrow().single()
        // Skips the first, original-case request so the next takeRequest returns the retry.
        server.takeRequest()
        assertEquals("/3/search/multi?api_key=key&query=heat", server.takeRequest().path)
        assertEquals(MediaType.MOVIE, heat.mediaType)
        assertEquals("", heat.posterUrl)
    }

    @Test
    fun discoveryListsKeepTheFirstTenOfTheirType() = runBlocking {
        // Twelve entries carry both movie and show fields and no media_type, so each list takes
        // the type from its endpoint. The day is it % 9 + 1 to keep it a single valid digit.
        val twelve = results(*(1..12).map { """{"id":$it,"title":"Movie $it","name":"Show $it","release_date":"2020-01-0${it % 9 + 1}","first_air_date":"2019-02-01"}""" }.toTypedArray())
        answer(twelve, twelve, twelve, twelve)
        // An empty key is replaced by the repository's default key, as the recorded path shows.
        val trending = repository.getTrendingMedia("", MediaType.MOVIE).getOrThrow()
        assertEquals("/3/trending/movie/week?api_key=YOUR_TMDB_API_KEY", server.takeRequest().path)
        // Twelve results come back but only the first ten are kept. The year is the first four
        // characters of release_date, or of first_air_date for shows.
        assertEquals(10, trending.size)
        assertEquals(listOf("Movie 1", "2020"), listOf(trending[0].title, trending[0].year))
        val trendingTv = repository.getTrendingMedia("k", MediaType.TV_SHOW).getOrThrow()
        assertEquals(listOf("Show 1", "2019"), listOf(trendingTv[0].title, trendingTv[0].year))
        // Drains the TV trending request so the next takeRequest returns the upcoming request.
        server.takeRequest()
        val upcoming = repository.getUpcomingDigitalMovies("k").getOrThrow()
        val upcomingPath = server.takeRequest().path!!
        // The date after gte depends on the day the test runs, so only the fixed prefix is
        // compared.
        assert(upcomingPath.startsWith("/3/discover/movie?api_key=k&with_release_type=4&release_date.gte=")) { upcomingPath }
        val airing = repository.getTvAiringToday("k").getOrThrow()
        assertEquals("/3/tv/airing_today?api_key=k", server.takeRequest().path)
        assertEquals(listOf(10, 10), listOf(upcoming.size, airing.size))
        assertEquals(setOf(MediaType.MOVIE), upcoming.map { it.mediaType }.toSet())
        assertEquals(setOf(MediaType.TV_SHOW), airing.map { it.mediaType }.toSet())
    }

    @Test
    fun detailsMapAMovieAndAShow() = runBlocking {
        // The movie body has a vote of 7.456, seven cast members, a lowercase "director" job and a
        // space-padded IMDb id. The show body lists a Creator, a Director and a Writer, and its
        // external_ids is empty.
        answer(
            """{"id":438631,"title":"Dune","original_title":"Dune","release_date":"2021-09-15","overview":"Spice.","vote_average":7.456,"poster_path":"/d.jpg","runtime":155,
               "genres":[{"id":1,"name":"Science Fiction"},{"id":2,"name":"Adventure"}],"production_countries":[{"iso_3166_1":"US","name":"United States of America"}],
               "spoken_languages":[{"english_name":"English","name":"English"},{"name":"Español"}],
               "credits":{"cast":[{"name":"A"},{"name":"B"},{"name":"C"},{"name":"D"},{"name":"E"},{"name":"F"},{"name":"G"}],"crew":[{"name":"Denis Villeneuve","job":"director"},{"name":"Hans Zimmer","job":"Composer"}]},
               "external_ids":{"imdb_id":" tt1160419 "}}""",
            """{"id":1396,"name":"Breaking Bad","original_name":"Breaking Bad","first_air_date":"2008-01-20","number_of_seasons":5,
               "credits":{"cast":[],"crew":[{"name":"Vince Gilligan","job":"Creator"},{"name":"M","job":"Director"},{"name":"W","job":"Writer"}]},"external_ids":{}}"""
        )
        val movie = repository.getMediaDetails("k", 438631, MediaType.MOVIE).getOrThrow()
        // Credits and external ids are fetched in the same call through append_to_response, with
        // the comma encoded as %2C.
        assertEquals("/3/movie/438631?api_key=k&append_to_response=credits%2Cexternal_ids", server.takeRequest().path)
        // Worked values: 7.456 is rounded to one decimal, "7.5". The IMDb id is trimmed and used
        // to build the title URL. Runtime 155 becomes "155 min". The director is matched
        // case-insensitively. The cast stops at six of the seven names. Genres and countries are
        // joined with ", ". A language uses english_name when present and otherwise its name. A
        // movie gets empty seasons.
        assertEquals(
            listOf("Dune", MediaType.MOVIE, "2021", "Science Fiction, Adventure", "Spice.", "7.5", "tt1160419", "https://www.imdb.com/title/tt1160419/", "155 min", "Denis Villeneuve", "A, B, C, D, E, F", "United States of America", "English, Español", ""),
            with(movie) { listOf(title, type, year, genre, description, imdbRating, imdbId, imdbUrl, runtime, director, cast, country, language, seasons) }
        )
        val show = repository.getMediaDetails("k", 1396, MediaType.TV_SHOW).getOrThrow()
        // The show's director line takes the Creator and Director names but not the Writer.
        // numberOfSeasonsCount is copied from number_of_seasons. With no imdb_id and no runtime,
        // both fields stay empty.
        assertEquals(
            listOf("Breaking Bad", MediaType.TV_SHOW, "2008", "Vince Gilligan, M", "Season 1", 5, "", ""),
            with(show) { listOf(title, type, year, director, seasons, numberOfSeasonsCount, imdbUrl, runtime) }
        )
    }
}
