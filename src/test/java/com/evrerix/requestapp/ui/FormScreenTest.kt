/*
 * Drives the request form end to end in Compose on Robolectric. It seeds settings and a username
 * into the container and builds the form view model through its factory. It then renders the
 * screen, types a search, picks a result, opens the preview and sends. Search, detail loading, the
 * Plex check and sending all finish asynchronously, so each UI step waits on the view model's
 * state through TestSupport.waitFor. The last check reads the saved history row back on a
 * background coroutine.
 */
package com.evrerix.requestapp.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.onBackground
import com.evrerix.requestapp.data.model.AppSettings
import com.evrerix.requestapp.ui.form.FormScreen
import com.evrerix.requestapp.ui.form.FormViewModel
import com.evrerix.requestapp.ui.theme.RequestAppTheme
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun searchSelectPreviewAndSend() {
        val container = TestSupport.resetState()
        // The token, channel and TMDB key are stored before the view model exists, so search and
        // send work. The username is what the preview's Requested By line shows.
        onBackground {
            container.settingsDataStore.updateSettings("7000000002:requests-bot-token", "@movie_requests", "tmdb-key", AppSettings().telegramTemplate)
            container.settingsDataStore.updateUsername("@neo")
        }
        val viewModel = FormViewModel.Factory(container.mediaRepository, container.telegramRepository, container.historyRepository,
            container.settingsDataStore, container.plexRepository).create(FormViewModel::class.java)
        compose.setContent { RequestAppTheme { FormScreen(viewModel, historyRequestId = 0L, onNavigateBack = {}) } }

        compose.onNodeWithText("Search TMDB").performTextInput("Neon Harbor")
        compose.onNodeWithText("Search").performClick()
        // The result rows only exist once the dialog is up, so the test waits on the state flag
        // before looking for nodes.
        TestSupport.waitFor("results") { viewModel.uiState.value.showSearchResultsDialog }
        // The substring match on the title followed by an opening bracket finds the result row
        // that shows the year. onFirst tolerates more than one such row.
        compose.onAllNodesWithText("Neon Harbor (", substring = true).onFirst().performClick()
        // The test waits for both the IMDb id and the end of the Plex check. This confirms the
        // details are filled in, so the cinema warning asserted next can rely on the release date.
        TestSupport.waitFor("details") { viewModel.uiState.value.mediaItem.imdbId == "tt9900001" && !viewModel.uiState.value.isCheckingPlex }
        compose.onNodeWithText("⚠️ Recently in cinemas", substring = true).assertExists()

        compose.onNodeWithText("Preview & Send").performScrollTo().performClick()
        compose.onNodeWithText("Telegram Preview").assertExists()
        // Requiring a dialog ancestor limits the match to the preview dialog's text, not similar
        // text elsewhere on the form.
        compose.onNode(hasText("Requested By - @neo\nName - Neon Harbor (", substring = true) and hasAnyAncestor(isDialog())).assertExists()
        compose.onNodeWithText("Send").performClick()
        TestSupport.waitFor("sent") { viewModel.uiState.value.sendSuccessMessage != null }
        compose.onNodeWithText("Request sent to Telegram channel successfully!").assertExists()
        // A successful send also closes the preview dialog, besides showing the success message.
        compose.onNodeWithText("Telegram Preview").assertDoesNotExist()
        assertEquals("Neon Harbor", onBackground { container.historyRepository.getAllHistory().first() }.single().title)
        TestSupport.close(viewModel)
    }
}
