/*
 * Tests HistoryViewModel's search, status toggle, deletion and resend, against a reset container
 * seeded with a show and a movie. setUp saves both rows before building the view model and waits
 * until Heat is listed and loading is over. This way each test starts from loaded data.
 * statusOfHeat reads Heat's row from the repository rather than the ui state, confirming that
 * changes reach storage.
 */
package com.evrerix.requestapp.ui

import com.evrerix.requestapp.AppContainer
import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.onBackground
import com.evrerix.requestapp.TestSupport.waitFor
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.MediaType
import com.evrerix.requestapp.data.model.TelegramStatus
import com.evrerix.requestapp.ui.history.HistoryViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryViewModelTest {
    private lateinit var container: AppContainer
    private lateinit var viewModel: HistoryViewModel
    private val state get() = viewModel.uiState.value
    private var heatId = 0L

    @Before
    fun setUp() {
        container = TestSupport.resetState()
        // Only the second save's id is kept, because the block returns its last expression.
        heatId = onBackground {
            container.historyRepository.saveItem(MediaItem(title = "Breaking Bad", type = MediaType.TV_SHOW, year = "2008", genre = "Crime", director = "Vince Gilligan"))
            container.historyRepository.saveItem(MediaItem(title = "Heat", year = "1995", genre = "Action", director = "Michael Mann",
                posterUrl = "https://image.tmdb.org/t/p/w500/heat.jpg", telegramPostText = "Heat (1995)", telegramStatus = TelegramStatus.SENT))
        }
        viewModel = HistoryViewModel.Factory(container.historyRepository, container.telegramRepository, container.settingsDataStore)
            .create(HistoryViewModel::class.java)
        waitFor("history") { state.items.any { it.title == "Heat" } && !state.isLoading }
    }

    @After
    fun tearDown() = TestSupport.close(viewModel)

    private fun statusOfHeat() = onBackground { container.historyRepository.getById(heatId)!!.telegramStatus }

    @Test
    fun searchFiltersByTitleGenreYearDirectorAndType() {
        fun titles(query: String): List<String> {
            viewModel.onSearchQueryChange(query)
            // The list can hold rows besides the two seeded ones, so results are narrowed to those
            // titles.
            return state.filteredItems.map { it.title }.filter { it == "Heat" || it == "Breaking Bad" }
        }
        // Surrounding spaces are trimmed and case is ignored. Genre, year and director match too,
        // and "tv show" matches the media type label.
        assertEquals(listOf("Heat"), titles(" HEAT "))
        assertEquals(listOf("Breaking Bad"), titles("crime"))
        assertEquals(listOf("Heat"), titles("1995"))
        assertEquals(listOf("Breaking Bad"), titles("gilligan"))
        assertEquals(listOf("Breaking Bad"), titles("tv show"))
        // A blank query gives back the full item list unchanged.
        assertEquals(state.items, run { viewModel.onSearchQueryChange("  "); state.filteredItems })
    }

    @Test
    fun toggleSwitchesBetweenAddedAndSentAndDeleteRemoves() {
        fun heat() = state.items.first { it.id == heatId }
        // Toggling a SENT row marks it ADDED, and toggling again returns it to SENT. Each step
        // waits because the update is asynchronous.
        viewModel.toggleItemAddedStatus(heat())
        waitFor("added") { heat().telegramStatus == TelegramStatus.ADDED }
        viewModel.toggleItemAddedStatus(heat())
        waitFor("sent") { heat().telegramStatus == TelegramStatus.SENT }
        // The final status is also confirmed in storage.
        assertEquals(TelegramStatus.SENT, statusOfHeat())
        viewModel.deleteItem(heatId)
        waitFor("deleted") { state.items.none { it.id == heatId } }
    }

    @Test
    fun resendNeedsTokenAndChannelThenMarksSentOrFailed() {
        val heat = state.items.first { it.id == heatId }
        // With no token stored, the resend is refused at once with a token error, before any send.
        viewModel.resendToTelegram(heat)
        assertEquals("Telegram Bot Token not configured in Settings.", state.resendErrorMessage)
        // A token with a blank channel moves the refusal on to the channel check.
        onBackground { container.settingsDataStore.updateSettings("7000000002:requests-bot-token", "", "", "") }
        waitFor("token") { state.appSettings.telegramBotToken.isNotBlank() }
        viewModel.resendToTelegram(heat)
        assertEquals("Telegram Channel ID not configured in Settings.", state.resendErrorMessage)
        // Clearing messages keeps the earlier refusal from being mistaken for a later result.
        viewModel.dismissMessages()

        onBackground { container.settingsDataStore.updateSettings("7000000002:requests-bot-token", "@movie_requests", "", "") }
        waitFor("channel") { state.appSettings.telegramChannelId.isNotBlank() }
        viewModel.resendToTelegram(heat)
        // The test also waits for isResendingId to return to null, so the resend has finished
        // before storage is read.
        waitFor("resent") { state.resendSuccessMessage != null && state.isResendingId == null }
        assertEquals("Successfully resent 'Heat' to Telegram!", state.resendSuccessMessage)
        assertEquals(TelegramStatus.SENT, statusOfHeat())

        // An unknown channel makes the resend fail. The error quotes the title and the Telegram
        // description, and the row becomes FAILED.
        onBackground { container.settingsDataStore.updateSettings("7000000002:requests-bot-token", "@nowhere", "", "") }
        waitFor("bad channel") { state.appSettings.telegramChannelId == "@nowhere" }
        viewModel.resendToTelegram(heat)
        waitFor("failed") { state.resendErrorMessage != null }
        assertEquals("Failed to resend 'Heat': Bad Request: chat not found", state.resendErrorMessage)
        assertEquals(TelegramStatus.FAILED, statusOfHeat())
    }
}
