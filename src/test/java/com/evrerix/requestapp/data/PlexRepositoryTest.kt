/*
 * Runs PlexRepository against a MockWebServer whose dispatcher behaves like a Plex server with two
 * movie sections. The dispatcher records every X-Plex-Token it sees, so a test can prove which
 * token was sent. A full sync writes the library into the app database read through dao, marks
 * matching pending history rows as added, reports progress and posts a notification. The other
 * tests cover when the cache is kept rather than replaced, local search over the cache, live title
 * checks and connection checks.
 */
package com.evrerix.requestapp.data

import android.app.NotificationManager
import com.evrerix.requestapp.R
import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.onBackground
import com.evrerix.requestapp.data.local.AppDatabase
import com.evrerix.requestapp.data.local.PlexLibraryEntity
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.MediaType
import com.evrerix.requestapp.data.model.TelegramStatus
import com.evrerix.requestapp.data.repository.PlexRepository
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlexRepositoryTest {
    private val server = MockWebServer()
    private lateinit var plex: PlexRepository
    /**
     * A getter, so each use reads the DAO of the database TestSupport holds for the app.
     */
    private val dao get() = AppDatabase.getDatabase(TestSupport.app).plexLibraryDao()
    private val tokens = mutableListOf<String?>()
    /**
     * When set, the second section's listing answers HTTP 500, letting a test fail part of a sync.
     */
    private var sectionTwoFails = false

    /** A Plex server with a 1080p and a 4K movie section, answering only the token "tok". */
    private val plexServer = object : Dispatcher() {
        // Records each token, including null when the header is missing. Any other token than
        // "tok" gets 401 before path routing, so a wrong token fails every endpoint. Unknown paths
        // get 404.
        override fun dispatch(request: RecordedRequest): MockResponse {
            tokens += request.getHeader("X-Plex-Token")
            if (request.getHeader("X-Plex-Token") != "tok") return MockResponse().setResponseCode(401)
            val body = when (request.requestUrl!!.encodedPath) {
                "/library/sections" -> """{"MediaContainer":{"size":2,"Directory":[{"key":"1","title":"Movies","type":"movie"},{"key":"2","title":"Films UHD","type":"movie"}]}}"""
                "/library/sections/1/all" -> """{"MediaContainer":{"Metadata":[{"ratingKey":"11","title":"Dune","year":2021,"type":"movie"},{"ratingKey":"12","title":"Heat","year":1995},{"ratingKey":"13","title":"Шерлок","year":2010}]}}"""
                "/library/sections/2/all" -> if (sectionTwoFails) return MockResponse().setResponseCode(500) else """{"MediaContainer":{"Metadata":[{"ratingKey":"21","title":"Dune","year":2021,"type":"movie"}]}}"""
                "/search" -> """{"MediaContainer":{"Metadata":[{"title":"Dune","year":2021,"type":"movie"},{"title":"Severance","year":2022,"type":"show"}]}}"""
                else -> return MockResponse().setResponseCode(404)
            }
            return MockResponse().setBody(body)
        }
    }

    @Before
    fun setUp() {
        plex = TestSupport.resetState().plexRepository
        // The dispatcher is installed before the first url() call, which starts the server, so no
        // request reaches the default queue.
        server.dispatcher = plexServer
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The base URL without its trailing slash. The first sync passes it with a slash, so both
     * forms must work.
     */
    private val url get() = server.url("/").toString().trimEnd('/')

    @Test
    fun librarySyncCachesEverySectionAndMarksPendingRequestsAdded() {
        val history = TestSupport.app.container.historyRepository
        val progress = mutableListOf<Int>()
        val (dune, arrival) = onBackground {
            // Dune 2021 is PENDING and is in the library, so the sync should mark it ADDED.
            // Arrival is SENT and not in the library, so it must stay SENT.
            history.saveItem(MediaItem(title = "Dune", year = "2021", telegramStatus = TelegramStatus.PENDING)) to
                history.saveItem(MediaItem(title = "Arrival", year = "2016", telegramStatus = TelegramStatus.SENT))
        }
        // A title of non-Latin letters only is no match for another such title
        val shadow = onBackground { history.saveItem(MediaItem(title = "Тень", telegramStatus = TelegramStatus.PENDING)) }

        // Section 1 lists 3 items and section 2 lists 1, so the sync stores 4. The progress
        // callback must end at 100.
        val count = onBackground { plex.syncFullPlexLibrary("$url/", "tok") { progress += it } }.getOrThrow()

        assertEquals(4, count)
        assertEquals(100, progress.last())
        assertEquals(listOf("tok"), tokens.distinct())
        val dunes = onBackground { plex.searchLocalPlexLibrary("Dune") }
        // The two Dune copies come from different sections and must be stored as 1080p and 4K.
        assertEquals(setOf("1080p", "4K"), dunes.map { it.resolution }.toSet())
        // Heat has no type of its own in the listing, yet it is stored as "movie".
        assertEquals("movie", onBackground { dao.getAllPlexLibraryList() }.single { it.title == "Heat" }.mediaType)
        onBackground {
            assertEquals(TelegramStatus.ADDED, history.getById(dune)!!.telegramStatus)
            assertEquals(TelegramStatus.SENT, history.getById(arrival)!!.telegramStatus)
            assertEquals(TelegramStatus.PENDING, history.getById(shadow)!!.telegramStatus)
        }
        // Exactly one notification is posted, with the app logo as its small icon. Its channel's
        // sound URI ends in the plex_chime raw resource id.
        val manager = TestSupport.app.getSystemService(NotificationManager::class.java)!!
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals(R.drawable.ic_app_logo, posted.smallIcon.resId)
        val channel = manager.getNotificationChannel(posted.channelId)
        assertTrue(channel.sound.toString().endsWith("/${R.raw.plex_chime}"))
    }

    @Test
    fun aLargeCacheIsKeptWhenTheFetchIsSmallerAndServesAsFallback() {
        // Each cached row has a unique ratingKey, so the DAO keeps all 9,500.
        val cached = (1..9500).map { PlexLibraryEntity(ratingKey = "c$it", title = "Cached $it") }
        onBackground { dao.replaceAllLibraryItems(cached) }
        // A fetch of only 4 items against 9,500 cached rows leaves the cache untouched, and the
        // cached count is returned. With 5,000 cached, the same 4-item fetch replaces the cache.
        assertEquals(9500, onBackground { plex.syncFullPlexLibrary(url, "tok") }.getOrThrow())
        assertEquals(9500, onBackground { dao.getPlexLibraryCount() })

        onBackground { dao.replaceAllLibraryItems(cached.take(5000)) }
        assertEquals(4, onBackground { plex.syncFullPlexLibrary(url, "tok") }.getOrThrow())

        // A section that fails all its tries leaves the cache whole
        sectionTwoFails = true
        // With section 2 failing, the sync still succeeds with the 4 cached rows rather than
        // storing a partial fetch.
        assertEquals(4, onBackground { plex.syncFullPlexLibrary(url, "tok") }.getOrThrow())
        assertEquals(4, onBackground { dao.getPlexLibraryCount() })
        // A rejected token still returns the cached count as a success while the cache is
        // non-empty. Once the cache is cleared, the same rejection is a failure.
        assertEquals(4, onBackground { plex.syncFullPlexLibrary(url, "wrong") }.getOrThrow())
        onBackground { dao.clearAll() }
        assertTrue(onBackground { plex.syncFullPlexLibrary(url, "wrong") }.isFailure)
        // A blank URL returns success with 0 and sends no request.
        assertEquals(0, onBackground { plex.syncFullPlexLibrary("", "tok") }.getOrThrow())
    }

    @Test
    fun localSearchFindsRawAndNormalisedTitlesOnce() = onBackground {
        // The first two positional arguments are ratingKey and title.
        dao.replaceAllLibraryItems(listOf(
            PlexLibraryEntity("1", "The Fast and the Furious", year = "2001"),
            PlexLibraryEntity("2", "Dune", year = "2021"),
            PlexLibraryEntity("3", "Dune", year = "2021", resolution = "4K"),
            PlexLibraryEntity("4", "Arrival", originalTitle = "Story of Your Life")
        ))
        // "Fast & Furious" only matches after both sides are normalised. The row is returned once
        // even if it could match more than one way.
        assertEquals(listOf("1"), plex.searchLocalPlexLibrary("Fast & Furious").map { it.ratingKey })
        // Both Dune rows are returned, because they differ only in resolution. They are sorted
        // since the order is not fixed.
        assertEquals(listOf("2", "3"), plex.searchLocalPlexLibrary("dune").map { it.ratingKey }.sorted())
        // originalTitle is searched as well as title.
        assertEquals(listOf("4"), plex.searchLocalPlexLibrary("story of your").map { it.ratingKey })
        assertEquals(listOf("1"), plex.searchLocalPlexLibrary("The").map { it.ratingKey })
        assertEquals(listOf("1"), plex.searchLocalPlexLibrary("2001").map { it.ratingKey })
        // A blank query returns nothing rather than the whole library.
        assertTrue(plex.searchLocalPlexLibrary("  ").isEmpty())
    }

    @Test
    fun libraryCheckMatchesTypeTitleAndYear() = onBackground {
        // Queries the live server with the working token and unwraps the Boolean result.
        suspend fun check(title: String, type: MediaType, year: String) = plex.checkPlexLibrary(url, "tok", title, type, year).getOrThrow()
        assertTrue(check("Dune", MediaType.MOVIE, "2021"))
        assertTrue(check("dune", MediaType.MOVIE, ""))
        // A longer title that starts with the stored one still matches the 2021 Dune.
        assertTrue(check("Dune: Part Two", MediaType.MOVIE, "2021"))
        // A year mismatch is a miss, and so is a type mismatch: Severance is listed as a show.
        assertFalse(check("Dune", MediaType.MOVIE, "1984"))
        assertFalse(check("Severance", MediaType.MOVIE, "2022"))
        assertTrue(check("Severance", MediaType.TV_SHOW, "2022"))
        // An empty URL gives a successful false, but a 401 gives a failure.
        assertFalse(plex.checkPlexLibrary("", "tok", "Dune", MediaType.MOVIE, "").getOrThrow())
        assertTrue(plex.checkPlexLibrary(url, "wrong", "Dune", MediaType.MOVIE, "").isFailure)

        assertTrue(plex.verifyConnection(url, "tok").getOrThrow())
        assertTrue(plex.verifyConnection(url, "wrong").isFailure)
        assertFalse(plex.verifyConnection("", "tok").getOrThrow())
    }
}
