/*
 * Exercises SettingsViewModel against the fresh state from TestSupport.resetState, covering the
 * bot and channel connection checks and the save and reset flow. setUp builds a new container and
 * view model for each test, then waits until the default template shows up in uiState, so every
 * test starts from loaded settings. Each test calls view-model actions, polls uiState with waitFor
 * when a result arrives asynchronously, and asserts on the reported pairs of success flag and
 * message. tearDown closes the view model after every test.
 */
package com.evrerix.requestapp.ui

import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.onBackground
import com.evrerix.requestapp.TestSupport.waitFor
import com.evrerix.requestapp.data.local.SettingsDataStore
import com.evrerix.requestapp.data.model.AppSettings
import com.evrerix.requestapp.ui.settings.SettingsViewModel
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private lateinit var store: SettingsDataStore
    private lateinit var viewModel: SettingsViewModel
    /**
     * A getter rather than a stored value, so each read sees the current uiState value instead of
     * a snapshot taken at setup.
     */
    private val state get() = viewModel.uiState.value

    @Before
    fun setUp() {
        val container = TestSupport.resetState()
        store = container.settingsDataStore
        viewModel = SettingsViewModel.Factory(store, container.telegramRepository).create(SettingsViewModel::class.java)
        // Acting before the initial load finishes could let the loaded settings overwrite the
        // edits the tests make.
        waitFor("settings") { state.template == AppSettings().telegramTemplate }
    }

    @After
    fun tearDown() = TestSupport.close(viewModel)

    @Test
    fun botAndChannelTestsRefuseBlanksThenReportTelegramsAnswer() {
        viewModel.testBotConnection()
        // The blank-input refusals are set at once, with no waitFor. The channel check refuses on
        // a blank token before it looks at the channel ID.
        assertEquals(false to "Please enter a Bot Token first", state.botTestResult)
        viewModel.testChannelConnection()
        assertEquals(false to "Please enter a Bot Token first", state.channelTestResult)

        viewModel.onBotTokenChange("7000000002:requests-bot-token")
        viewModel.testChannelConnection()
        assertEquals(false to "Please enter a Channel ID first", state.channelTestResult)
        viewModel.testBotConnection()
        // Waiting for both a result and the testing flag to clear makes sure the assertion sees
        // the finished call.
        waitFor("bot") { state.botTestResult != null && !state.isTestingBot }
        assertEquals(true to "Bot connected: @request_poster_bot", state.botTestResult)
        viewModel.onChannelIdChange("@nowhere")
        viewModel.testChannelConnection()
        waitFor("channel") { state.channelTestResult != null && !state.isTestingChannel }
        // The expected failure texts match Telegram's error descriptions, which appear to be
        // passed through as the message.
        assertEquals(false to "Bad Request: chat not found", state.channelTestResult)

        // Switching to a bad token after a success checks that the later failure replaces the
        // earlier result.
        viewModel.onBotTokenChange("1:unknown")
        viewModel.testBotConnection()
        waitFor("bad bot") { state.botTestResult != null && !state.isTestingBot }
        assertEquals(false to "Unauthorized", state.botTestResult)
    }

    @Test
    fun saveTrimsTheKeysKeepsTheTemplateAndResetRestoresIt() {
        viewModel.onBotTokenChange(" token ")
        viewModel.onChannelIdChange(" @movie_requests ")
        viewModel.onTmdbApiKeyChange(" key ")
        viewModel.onTemplateChange("  {TITLE}\n\n{YEAR}  ")
        // From the expected list: bot token, channel ID and API key are trimmed on save, while the
        // template keeps its surrounding spaces and blank lines.
        viewModel.saveSettings()
        waitFor("saved") { state.isSavedMessageShown }
        // Reading back from the store rather than uiState proves the values were persisted.
        val saved = onBackground { store.settingsFlow.first() }
        assertEquals(listOf("token", "@movie_requests", "key", "  {TITLE}\n\n{YEAR}  "),
            listOf(saved.telegramBotToken, saved.telegramChannelId, saved.tmdbApiKey, saved.telegramTemplate))
        viewModel.dismissSavedMessage()
        assertEquals(false, state.isSavedMessageShown)

        // Only the ui state is checked here; the reset template is not saved.
        viewModel.resetTemplateToDefault()
        assertEquals(AppSettings().telegramTemplate, state.template)
    }
}
