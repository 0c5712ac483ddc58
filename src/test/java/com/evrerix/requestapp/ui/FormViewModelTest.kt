/*
 * Exercises FormViewModel through its public calls: search, selection, discovery lists, the post
 * template, the request counter, sending, and history. setUp resets the container and stores a bot
 * token, channel and TMDB key. Each test then calls start to set the username and build the view
 * model. start waits until the settings reach the ui state. select chains the search, the result
 * pick, and the detail and Plex lookups, waiting after each step.
 */
package com.evrerix.requestapp.ui

import com.evrerix.requestapp.AppContainer
import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.onBackground
import com.evrerix.requestapp.TestSupport.waitFor
import com.evrerix.requestapp.data.model.AppSettings
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.MediaType
import com.evrerix.requestapp.data.model.TelegramStatus
import com.evrerix.requestapp.ui.form.FormViewModel
import com.evrerix.requestapp.ui.form.RecentRequestCounter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** FormViewModel as AppNavigation builds it, against the TMDB, Plex and Telegram stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FormViewModelTest {
    private lateinit var container: AppContainer
    private lateinit var viewModel: FormViewModel
    /**
     * Read afresh on every access, so assertions after a wait see the latest state.
     */
    private val state get() = viewModel.uiState.value

    @Before
    fun setUp() {
        container = TestSupport.resetState()
        onBackground { container.settingsDataStore.updateSettings("7000000002:requests-bot-token", "@movie_requests", "tmdb-key", AppSettings().telegramTemplate) }
    }

    @After
    fun tearDown() {
        // A test that fails before start leaves viewModel unset, and reading an unset lateinit
        // throws.
        if (::viewModel.isInitialized) TestSupport.close(viewModel)
    }

    private fun start(username: String = "") {
        onBackground { container.settingsDataStore.updateUsername(username) }
        viewModel = FormViewModel.Factory(container.mediaRepository, container.telegramRepository, container.historyRepository,
            container.settingsDataStore, container.plexRepository).create(FormViewModel::class.java)
        // Seeing the stored key proves the settings have reached the state. Calls made earlier
        // would run against default settings.
        waitFor("settings") { state.appSettings.tmdbApiKey == "tmdb-key" }
    }

    private fun select(title: String, type: MediaType = MediaType.MOVIE) {
        // The search lists results of the current media type, so the type is set before the query.
        if (state.mediaItem.type != type) viewModel.updateType(type)
        viewModel.onSearchQueryChange(title)
        viewModel.searchTitle()
        waitFor("results") { state.showSearchResultsDialog }
        // first with a predicate throws if the wanted title is absent, so the test fails at the
        // pick rather than later.
        viewModel.selectSearchResult(state.searchResults.first { it.title == title })
        // Waiting on the title and both busy flags means the details and the Plex check are done.
        // Callers can then read the year, IMDb id and library flag.
        waitFor("details") { state.mediaItem.title == title && !state.isFetchingDetails && !state.isCheckingPlex }
    }

    @Test
    fun searchRefusesABlankQueryAndListsTheChosenType() {
        start()
        viewModel.onSearchQueryChange("   ")
        viewModel.searchTitle()
        // A blank query is refused at once with an error and no wait. Whitespace alone counts as
        // blank.
        assertEquals("Please enter a title to search", state.searchError)
        viewModel.onSearchQueryChange("Dune")
        viewModel.searchTitle()
        waitFor("movies") { state.showSearchResultsDialog }
        assertEquals(listOf("Dune: Part Two", "Dune"), state.searchResults.map { it.title })
        viewModel.dismissSearchResultsDialog()
        // Searching again after switching type reuses the stored query "Dune" and now returns only
        // the show.
        viewModel.updateType(MediaType.TV_SHOW)
        viewModel.searchTitle()
        waitFor("shows") { state.showSearchResultsDialog }
        assertEquals(listOf("Dune: Prophecy"), state.searchResults.map { it.title })
    }

    @Test
    fun selectingAResultFillsTheDetailsAndChecksPlex() {
        start("@neo")
        select("Dune")
        with(state.mediaItem) {
            assertEquals(listOf("2021", "tt1160419", "Denis Villeneuve", "155 min", "@neo"), listOf(year, imdbId, director, runtime, requestedByUsername))
            // The post text follows the stored template: Requested By, then Name with the year in
            // brackets, then the bare IMDb id, then the IMDb line built from that id.
            assertEquals("Requested By - @neo\nName - Dune (2021)\ntt1160419\nIMDB - https://www.imdb.com/title/tt1160419/", telegramPostText)
        }
        assertTrue(state.isInPlexLibrary)
        // A movie found in the library is blocked, matching the movie case in FormUiStateTest.
        assertTrue(state.isPlexBlocked)
    }

    @Test
    fun discoveryRailsAreFilled() {
        start()
        // All three discovery lists load on their own after start, so the test waits until each is
        // non-empty.
        waitFor("rails") { state.trendingMediaList.isNotEmpty() && state.upcomingDigitalList.isNotEmpty() && state.tvAiringTodayList.isNotEmpty() }
        assertEquals("Dune: Part Two", state.trendingMediaList.first().title)
        assertEquals(listOf("Neon Harbor", "Quiet Orbit", "Starfall Protocol"), state.upcomingDigitalList.map { it.title })
        assertEquals(setOf(MediaType.TV_SHOW), state.tvAiringTodayList.map { it.mediaType }.toSet())
        viewModel.updateType(MediaType.TV_SHOW)
        // Switching to TV shows refreshes the trending list with shows.
        waitFor("trending shows") { state.trendingMediaList.first().mediaType == MediaType.TV_SHOW }
    }

    @Test
    fun templateFillsNamePartSeasonEpisodesAndImdbLines() {
        start()
        viewModel.updateTitle("Alien")
        viewModel.updatePartNumber("3")
        viewModel.updateYear("1992")
        viewModel.updateImdbUrl("https://www.imdb.com/title/tt0103644/")
        // Part 3 sits between the title and the bracketed year. The IMDb id is taken out of the
        // URL.
        assertEquals("Requested By - @User\nName - Alien Part 3 (1992)\ntt0103644\nIMDB - https://www.imdb.com/title/tt0103644/", state.mediaItem.telegramPostText)

        viewModel.clearForm()
        viewModel.updateType(MediaType.TV_SHOW)
        viewModel.updateTitle("Severance")
        viewModel.updateSeasons("2")
        viewModel.updateEpisodes("1-3")
        viewModel.updateImdbId("")
        // A show adds Season and Episodes lines. A cleared IMDb id leaves an empty id line and a
        // bare IMDB prefix.
        assertEquals("Requested By - @User\nName - Severance\nSeason 2\nEpisodes 1-3\n\nIMDB - ", state.mediaItem.telegramPostText)
    }

    @Test
    fun requestCounterSkipsOtherUsersRowsBeforeTheScreenStateHoldsTheName() {
        start("@neo")
        // Resetting appSettings blanks the username in the state while the stored name is still
        // @neo. This recreates the moment before settings reach the state.
        viewModel._uiState.update { it.copy(appSettings = AppSettings()) }
        val othersRecentRows = List(5) { MediaItem(id = it + 1L, title = "Title $it", requestedByUsername = "@alice") }
        // The counter is called directly on five recent rows, all from another user. None of them
        // count, so all 5 requests remain.
        onBackground { RecentRequestCounter(viewModel)(othersRecentRows) }
        assertEquals(5, state.requestsRemaining)
    }

    @Test
    fun sentRequestIsSavedSentAndTheFormResetsAFailedOneIsSavedFailed() {
        start("@neo")
        select("Neon Harbor")
        // Here the preview is opened before sending. The second send below is called without it
        // and still reaches Telegram.
        viewModel.openTelegramPreview()
        assertTrue(state.isPreviewOpen)
        viewModel.sendToTelegram()
        waitFor("sent") { state.sendSuccessMessage != null }
        // A successful send clears the form, so the title is empty.
        assertEquals("", state.mediaItem.title)
        val sent = onBackground { container.historyRepository.getAllHistory().first() }.single()
        assertEquals("Neon Harbor" to TelegramStatus.SENT, sent.title to sent.telegramStatus)

        // Pointing the channel at @nowhere makes the next send fail with chat not found.
        onBackground { container.settingsDataStore.updateSettings("7000000002:requests-bot-token", "@nowhere", "tmdb-key", AppSettings().telegramTemplate) }
        waitFor("settings") { state.appSettings.telegramChannelId == "@nowhere" }
        select("Heat")
        viewModel.sendToTelegram()
        waitFor("failure") { state.sendErrorMessage != null }
        assertEquals("Failed to send: Bad Request: chat not found", state.sendErrorMessage)
        // A failed send keeps the form filled in and still saves a history row marked FAILED.
        assertEquals("Heat", state.mediaItem.title)
        // History now holds both requests, so the row is picked by title.
        val failed = onBackground { container.historyRepository.getAllHistory().first() }.first { it.title == "Heat" }
        assertEquals(TelegramStatus.FAILED, failed.telegramStatus)
    }

    @Test
    fun savingResettingClearingAndLoadingFromHistory() {
        start("@neo")
        select("Quiet Orbit")
        viewModel.updateTitle("Quiet Orbit (edited)")
        // resetForm restores the item as it stood after selection, undoing the manual title edit.
        viewModel.resetForm()
        assertEquals("Quiet Orbit", state.mediaItem.title)

        viewModel.saveToHistory()
        waitFor("saved") { state.isSavedToHistoryMessageShown }
        val saved = onBackground { container.historyRepository.getAllHistory().first() }.single()
        assertEquals("Quiet Orbit", saved.title)

        viewModel.clearForm()
        // clearForm leaves an empty item that keeps only the username. dateAdded is taken from the
        // state itself so the comparison ignores it.
        assertEquals(MediaItem(requestedByUsername = "@neo", dateAdded = state.mediaItem.dateAdded), state.mediaItem)
        assertEquals("", state.searchQuery)

        select("Heat")
        viewModel.updateTitle("Heat (edited)")
        viewModel.resetForm()
        // Resetting also brings back Heat's Plex result, so the item is blocked again.
        assertTrue(state.mediaItem.title == "Heat" && state.isPlexBlocked)
        viewModel.clearForm()
        viewModel.updateTitle("Brand New Title")
        // After clearing, a hand-typed title does not revive the previous Plex flags.
        assertFalse(state.isInPlexLibrary || state.isPlexBlocked)

        // Loading by id refills both the item and the search box from the saved row. The load is
        // asynchronous, hence the wait.
        viewModel.loadFromHistory(saved.id)
        waitFor("loaded") { state.mediaItem.title == "Quiet Orbit" }
        assertEquals("Quiet Orbit", state.searchQuery)
    }
}
