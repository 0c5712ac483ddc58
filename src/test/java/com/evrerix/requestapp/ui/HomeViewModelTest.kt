/*
 * Tests HomeViewModel, built by its factory over a reset container. It covers library sync, the
 * Plex quick check, the request counter and its reset code, the admin PIN, the update download,
 * and the changelog and recently added popups. The view model starts sync, counting and settings
 * collection as soon as it is built, so most checks wait on the ui state. start can take another
 * PlexRepository, so a test can wrap the container's one by delegation and slow a single call.
 * Several tests wait for the sync first so its later writes cannot overwrite what they assert.
 */
package com.evrerix.requestapp.ui

import android.content.Intent
import com.evrerix.requestapp.AppContainer
import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.onBackground
import com.evrerix.requestapp.TestSupport.waitFor
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.TelegramStatus
import com.evrerix.requestapp.data.repository.PlexRepository
import com.evrerix.requestapp.ui.home.HomeViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** HomeViewModel as AppNavigation builds it, against the stand-ins (PIN 246810, reset code RESET42). */
@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private lateinit var container: AppContainer
    private lateinit var viewModel: HomeViewModel
    private val state get() = viewModel.uiState.value

    @Before
    fun setUp() {
        container = TestSupport.resetState()
    }

    @After
    fun tearDown() {
        if (::viewModel.isInitialized) TestSupport.close(viewModel)
    }

    /**
     * Building the view model starts its background work at once, so tests arrange storage before
     * calling this.
     */
    private fun start(plexRepository: PlexRepository = container.plexRepository): HomeViewModel {
        viewModel = HomeViewModel.Factory(container.settingsDataStore, plexRepository, container.historyRepository)
            .create(HomeViewModel::class.java)
        return viewModel
    }

    @Test
    fun startSyncsTheLibraryThroughTheEncryptedConfig() {
        start()
        // The sync yields seven items here. The same count is stored in settings as
        // cachedPlexItemCount.
        waitFor("sync") { state.syncStatusText == "Synced • 7 Items" && !state.isSyncingLibrary }
        assertTrue(state.isLinked)
        assertEquals(7, state.libraryCount)
        assertEquals(7, onBackground { container.settingsDataStore.settingsFlow.first().cachedPlexItemCount })
    }

    @Test
    fun quickCheckSearchesTheCachedLibrary() {
        val heatSearch = CompletableDeferred<Unit>()
        // Delegation keeps every repository call unchanged. The only difference is that the Heat
        // search, once computed, waits on heatSearch before returning, so it can finish after a
        // later search.
        start(object : PlexRepository by container.plexRepository {
            override suspend fun searchLocalPlexLibrary(query: String) =
                container.plexRepository.searchLocalPlexLibrary(query).also { if (query == "Heat") heatSearch.await() }
        })
        // Quick checks search the cached library, so they run only after the sync has filled it.
        waitFor("sync") { state.libraryCount == 7 }
        viewModel.quickCheckSearch("Dune")
        waitFor("matches") { !state.isQuickChecking && state.quickCheckMatches.size == 2 }
        assertEquals("🍿 Found 2 Matches on Plex", state.quickCheckStatus)
        viewModel.quickCheckSearch("Quiet Orbit")
        waitFor("no match") { state.quickCheckStatus == "🎬 Not on Plex — Available to Request" }
        assertTrue(state.quickCheckMatches.isEmpty())
        // A one-letter query is stored but leaves the status null straight away, with no wait.
        viewModel.quickCheckSearch("D")
        assertEquals(null, state.quickCheckStatus)
        assertEquals("D", state.quickCheckQuery)

        // A slower earlier search does not overwrite the latest query's result
        viewModel.quickCheckSearch("Heat")
        viewModel.quickCheckSearch("Quiet Orbit")
        waitFor("latest") { state.quickCheckStatus == "🎬 Not on Plex — Available to Request" }
        heatSearch.complete(Unit)
        // Once Heat is released, 300 ms gives its late result time to arrive. The status must
        // still describe the later Quiet Orbit query.
        onBackground { delay(300) }
        assertEquals("🎬 Not on Plex — Available to Request", state.quickCheckStatus)
        assertTrue(state.quickCheckMatches.isEmpty())
    }

    @Test
    fun counterCountsTheLastTwelveHoursAndResetsWithTheServerCode() {
        onBackground {
            container.settingsDataStore.updateUsername("@neo")
            val now = System.currentTimeMillis()
            container.historyRepository.saveItem(MediaItem(title = "A", requestedByUsername = "@neo", dateAdded = now))
            // A and B match @neo ignoring case and fall within twelve hours. C is 13 hours old and
            // D is another user's, so 2 are used and 3 of 5 remain.
            container.historyRepository.saveItem(MediaItem(title = "B", requestedByUsername = "@NEO", dateAdded = now - 3_600_000))
            container.historyRepository.saveItem(MediaItem(title = "C", requestedByUsername = "@neo", dateAdded = now - 13 * 3_600_000L))
            container.historyRepository.saveItem(MediaItem(title = "D", requestedByUsername = "@trinity", dateAdded = now))
        }
        start()
        // The library sync's history writes recount too; a recount begun before the reset would
        // overwrite its zero, so the reset waits for the sync.
        waitFor("count") { state.requestsUsedCount == 2 && state.syncStatusText == "Synced • 7 Items" }
        assertEquals(3, state.requestsRemaining)

        viewModel.openResetCounterDialog()
        // A wrong code sets an error and leaves the reset dialog open.
        viewModel.verifyAndResetCounter("WRONG")
        waitFor("refusal") { state.resetCounterErrorMessage != null && !state.isResettingCounter }
        assertTrue(state.showResetCounterDialog)
        // The code is accepted despite the surrounding spaces and lower case, so it is trimmed and
        // compared ignoring case.
        viewModel.verifyAndResetCounter(" reset42 ")
        waitFor("reset") { state.resetCounterSuccessMessage != null }
        assertFalse(state.showResetCounterDialog)
        // The reset zeroes the used count and restores all 5 requests.
        assertEquals(0 to 5, state.requestsUsedCount to state.requestsRemaining)
        // Afterwards only the new row counts. A and B stay excluded though still in history, so
        // the reset lasts beyond the displayed zero.
        onBackground { container.historyRepository.saveItem(MediaItem(title = "E", requestedByUsername = "@neo")) }
        waitFor("recount after reset") { state.requestsUsedCount == 1 }
    }

    @Test
    fun adminPinUnlocksTheUsernameChange() {
        start()
        viewModel.openChangeUsernameDialog()
        // A wrong PIN sets an error and keeps the new-username dialog closed.
        viewModel.verifyPinAndProceed("111111")
        waitFor("refusal") { state.pinErrorMessage != null && !state.isVerifyingPin }
        assertFalse(state.showEnterNewUsernameDialog)
        viewModel.verifyPinAndProceed("246810")
        waitFor("unlock") { state.showEnterNewUsernameDialog }
        assertFalse(state.showChangeUsernamePinDialog)
        // The saved name is trimmed and given an @ prefix, both in the state and in the data
        // store.
        viewModel.saveNewUsername(" neo ")
        waitFor("saved") { state.requestedByUsername == "@neo" && !state.showEnterNewUsernameDialog }
        assertEquals("@neo", onBackground { container.settingsDataStore.settingsFlow.first().requestedByUsername })
    }

    @Test
    fun newerReleaseOpensTheUpdateDialogAndTheDownloadReachesTheInstaller() {
        val versionUrl = "https://updates.example/requests/version.json"
        // The version endpoint reports 1.9.0 before start, so the startup check opens the update
        // dialog. The finally block puts back 1.8.8 for the other tests.
        onBackground { TestSupport.httpSend("POST", versionUrl, JSONObject().put("version", "1.9.0")) }
        try {
            start()
            waitFor("update dialog") { state.showUpdateRequiredDialog }
            assertEquals("1.9.0", state.versionInfo!!.versionName)
            // The download uses the application context. When it completes, the view model starts
            // an install activity, which Robolectric records.
            viewModel.downloadAndInstallUpdate(TestSupport.app, state.versionInfo!!.downloadUrl)
            waitFor("download") { state.isDownloadComplete }
            assertEquals(100, state.downloadProgressPercent)
            // 100 percent and a non-empty file show the download was written out.
            assertTrue(state.downloadedApkFile!!.length() > 0)
            val intent = shadowOf(TestSupport.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            // The APK is offered through the app's FileProvider authority with the package-archive
            // MIME type.
            assertEquals("com.evrerix.requestapp.fileprovider", intent.data!!.authority)
        } finally {
            onBackground { TestSupport.httpSend("POST", versionUrl, JSONObject().put("version", "1.8.8")) }
        }
    }

    @Test
    fun changelogFollowsAnUpgradeAndIsDismissedToVersion75() {
        // A stored last-seen code of 74 makes the changelog show on start. Dismissing it records
        // 75.
        onBackground { container.settingsDataStore.updateLastSeenVersionCode(74) }
        start()
        waitFor("changelog") { state.showChangelogDialog }
        viewModel.dismissChangelogDialog()
        waitFor("dismissed") { !state.showChangelogDialog }
        assertEquals(75, onBackground { container.settingsDataStore.settingsFlow.first().lastSeenVersionCode })
    }

    @Test
    fun requestTurnedAddedShowsTheRecentlyAddedPopup() {
        val history = container.historyRepository
        onBackground {
            // Central history is pulled first, so the library sync has an Arrival request to mark
            // ADDED.
            history.fetchAndSyncCentralHistory()
            // A row that is already ADDED before start, with a Cyrillic title, becomes a known
            // added title.
            history.saveItem(MediaItem(title = "Шерлок", telegramStatus = TelegramStatus.ADDED))
        }
        start()
        // The library sync marks the central Arrival request ADDED, and may announce it, first.
        waitFor("library sync") { state.syncStatusText == "Synced • 7 Items" && "arrival" in viewModel.knownAddedTitles }
        // Any popup raised by the sync is dismissed, so the next popup seen must come from the new
        // row.
        viewModel.dismissRecentlyAddedPopup()
        // A known title of non-Latin letters does not hide another
        val id = onBackground { history.saveItem(MediaItem(title = "Тень", year = "2026", telegramStatus = TelegramStatus.SENT)) }
        // The row is saved as SENT and then updated to ADDED. This is a status change made while
        // the view model is running, and it raises the popup despite the other known Cyrillic
        // title.
        onBackground { history.updateStatus(id, TelegramStatus.ADDED) }
        waitFor("popup") { state.recentlyAddedItemPopup != null }
        assertEquals("Тень", state.recentlyAddedItemPopup!!.title)
        viewModel.dismissRecentlyAddedPopup()
        assertEquals(null, state.recentlyAddedItemPopup)
    }
}
