/*
 * Renders the history, settings and watchlist screens with Compose on Robolectric. Each screen
 * runs over a freshly reset container with a view model built by its factory. Navigation callbacks
 * are lambdas that record their argument, so a test can assert what a click handed on. Each test
 * waits on view model state before touching nodes that need loaded data, and closes the view model
 * at the end.
 */
package com.evrerix.requestapp.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.onBackground
import com.evrerix.requestapp.TestSupport.waitFor
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.ui.history.HistoryScreen
import com.evrerix.requestapp.ui.history.HistoryViewModel
import com.evrerix.requestapp.ui.settings.SettingsScreen
import com.evrerix.requestapp.ui.settings.SettingsViewModel
import com.evrerix.requestapp.ui.theme.RequestAppTheme
import com.evrerix.requestapp.ui.watchlist.WatchlistScreen
import com.evrerix.requestapp.ui.watchlist.WatchlistViewModel
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistorySettingsWatchlistScreensTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun historyDeletesAnEntryAfterConfirmation() {
        val container = TestSupport.resetState()
        // saveItem returns the new row's id. The test uses it to match the edit callback and to
        // confirm the deletion.
        val id = onBackground { container.historyRepository.saveItem(MediaItem(title = "Heat", year = "1995", requestedByUsername = "@neo")) }
        val viewModel = HistoryViewModel.Factory(container.historyRepository, container.telegramRepository, container.settingsDataStore)
            .create(HistoryViewModel::class.java)
        val edited = mutableListOf<Long>()
        compose.setContent { RequestAppTheme { HistoryScreen(viewModel, onNavigateBack = {}, onNavigateToForm = { edited += it }) } }

        // The list loads asynchronously, so the test waits for the saved id before searching or
        // clicking.
        waitFor("history") { viewModel.uiState.value.items.any { it.id == id } }
        // Lower-case "heat" still finds the row, so the history search ignores case.
        compose.onNodeWithText("Search history...").performTextInput("heat")
        compose.onNodeWithText("Heat (1995)").assertExists()
        compose.onNodeWithContentDescription("Edit").performClick()
        // The edit button passes the row's id to the form navigation callback.
        assertEquals(listOf(id), edited)
        // This first Delete tap only opens the confirmation dialog. Nothing is removed yet.
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete Entry").assertExists()
        // The dialog's Delete button is the one that actually removes the row.
        compose.onNodeWithText("Delete").performClick()
        // Deletion is checked in the repository, not just on screen, by reading the row back until
        // it returns null.
        waitFor("deleted") { onBackground { container.historyRepository.getById(id) } == null }
        TestSupport.close(viewModel)
    }

    @Test
    fun settingsSaveShowsTheSavedMessage() {
        val container = TestSupport.resetState()
        val viewModel = SettingsViewModel.Factory(container.settingsDataStore, container.telegramRepository).create(SettingsViewModel::class.java)
        compose.setContent { RequestAppTheme { SettingsScreen(viewModel, onNavigateBack = {}) } }
        // The channel is changed through the view model. The screen's button then saves the whole
        // settings state.
        viewModel.onChannelIdChange("@movie_requests")
        compose.onNodeWithText("Save Settings").performScrollTo().performClick()
        waitFor("saved") { viewModel.uiState.value.isSavedMessageShown }
        compose.onNodeWithText("Settings saved.").assertExists()
        // Reading the value back from the data store's flow proves the save was written, not only
        // announced.
        assertEquals("@movie_requests", onBackground { container.settingsDataStore.settingsFlow.first().telegramChannelId })
        TestSupport.close(viewModel)
    }

    @Test
    fun watchlistRequestHandsOnTheBookmark() {
        val container = TestSupport.resetState()
        // The bookmark is stored before the view model is built, so its first load includes it.
        onBackground { container.watchlistRepository.addBookmark(MediaItem(id = 7, title = "Quiet Orbit", year = "2027")) }
        val viewModel = WatchlistViewModel.Factory(container.watchlistRepository).create(WatchlistViewModel::class.java)
        val requested = mutableListOf<String>()
        compose.setContent { RequestAppTheme { WatchlistScreen(viewModel, onNavigateBack = {}, onNavigateToRequest = { requested += it.title }) } }
        waitFor("bookmark") { viewModel.uiState.value.items.isNotEmpty() }
        // The Request button hands the bookmark item to the callback. The recorded title shows it
        // was the stored item.
        compose.onNodeWithText("Request").performClick()
        assertEquals(listOf("Quiet Orbit"), requested)
        TestSupport.close(viewModel)
    }
}
