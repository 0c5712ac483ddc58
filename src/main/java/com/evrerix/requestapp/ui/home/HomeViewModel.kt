/*
 * Drives the home screen: one HomeUiState flow holds everything the UI shows, and every action
 * copies and updates it. Init starts long-running collectors for stored settings and request
 * history, plus one-off tasks for central history sync, library sync and a version check. User
 * actions each launch a coroutine in viewModelScope. These are quick search, PIN and passcode
 * checks, and update download. Each sets a busy flag, awaits a repository, fetcher or HTTP call,
 * then writes the outcome back. The known-item sets and the initial-load flag are internal so the
 * history observer, which receives this instance, can keep them between emissions.
 */
package com.evrerix.requestapp.ui.home

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrerix.requestapp.data.local.SettingsDataStore
import com.evrerix.requestapp.data.model.AppSettings
import com.evrerix.requestapp.data.remote.config.AppUpdateDownloader
import com.evrerix.requestapp.data.remote.config.EncryptedConfigFetcher
import com.evrerix.requestapp.data.repository.HistoryRepository
import com.evrerix.requestapp.data.repository.PlexRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class HomeViewModel(
    internal val settingsDataStore: SettingsDataStore,
    internal val plexRepository: PlexRepository,
    private val historyRepository: HistoryRepository
) : ViewModel() {

    /**
     * Internal so helper classes given this instance can write state; the UI only sees the
     * read-only uiState below.
     */
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Plain mutable sets with no locking, kept for the life of the view model; nothing in this
     * class reads or changes them besides handing the instance to the history observer.
     */
    internal val knownAddedItemIds = mutableSetOf<Long>()
    internal val knownAddedTitles = mutableSetOf<String>()
    internal var isInitialHistoryLoad = true

    /**
     * One client for the life of the view model, used only by the PIN check.
     */
    private val httpClient = OkHttpClient.Builder().build()
    /**
     * Kept so that each new quick search can cancel the one still running.
     */
    private var quickCheckJob: Job? = null

    init {
        // Collect Settings from DataStore
        viewModelScope.launch {
            // collectLatest cancels the block for an older settings value when a newer one
            // arrives, so work for stale settings is abandoned.
            settingsDataStore.settingsFlow.collectLatest { settings ->
                _uiState.update {
                    it.copy(
                        requestedByUsername = settings.requestedByUsername,
                        libraryCount = settings.cachedPlexItemCount
                    )
                }
                // A new observer is built for each emission and invoked after the username and
                // cached item count are already in state.
                HomeViewModelSettingsObserver(this@HomeViewModel)(settings)
            }
        }

        // Sync current user's requests history from central servers on boot
        viewModelScope.launch {
            // Any exception from the central history sync is swallowed, so a failed start-up
            // request shows nothing to the user and leaves the other init coroutines running.
            try {
                historyRepository.fetchAndSyncCentralHistory()
            } catch (e: Exception) { /* Ignore network bootstrap issues */ }
        }

        // Trigger initial sync
        syncLibrary()

        // Check for app updates silently
        checkAppVersion()

        // Listen to local and synced central requests for the Recently Added popup
        viewModelScope.launch {
            // Each new list of requests replaces any unfinished handling of the previous list.
            historyRepository.getAllHistory().collectLatest { allRequests ->
                HomeViewModelHistoryObserver(this@HomeViewModel)(allRequests)
            }
        }
    }

    /**
     * Lowercases, then removes every character that is not a Unicode letter or digit, spaces
     * included. So "Spider-Man: No Way Home" becomes "spidermannowayhome", which lets titles
     * differing only in punctuation compare equal.
     */
    internal fun normalizeTitle(title: String): String {
        return title.lowercase()
            .replace(Regex("[^\\p{L}\\p{N}]"), "")
            .trim()
    }

    fun quickCheckSearch(query: String) {
        // The trimmed text decides whether to search, while the raw query goes into state so the
        // field shows exactly what was typed.
        val cleanQuery = query.trim()
        // A newer query replaces the search still running for an older one
        quickCheckJob?.cancel()
        _uiState.update { 
            it.copy(
                quickCheckQuery = query
            )
        } // Update the query immediately

        // Under two non-space characters clears matches and status instead of searching; for
        // example " a " trims to length 1.
        if (cleanQuery.length < 2) {
            _uiState.update { 
                it.copy(
                    isQuickChecking = false,
                    quickCheckMatches = emptyList(),
                    quickCheckStatus = null
                )
            }
            return
        }

        // Stored before the coroutine body runs, so the next call's cancel reaches this search.
        quickCheckJob = viewModelScope.launch {
            _uiState.update { it.copy(isQuickChecking = true, quickCheckStatus = "Searching...") }

            val matches = plexRepository.searchLocalPlexLibrary(cleanQuery)
            if (matches.isNotEmpty()) {
                // The status pluralises on the count: 1 gives "Found 1 Match", 3 gives "Found 3
                // Matches".
                _uiState.update { 
                    it.copy(
                        isQuickChecking = false,
                        quickCheckMatches = matches,
                        quickCheckStatus = "🍿 Found ${matches.size} Match${if (matches.size > 1) "es" else ""} on Plex"
                    )
                }
            } else {
                _uiState.update { 
                    it.copy(
                        isQuickChecking = false,
                        quickCheckMatches = emptyList(),
                        quickCheckStatus = "🎬 Not on Plex — Available to Request"
                    )
                }
            }
        }
    }

    // --- Change Username Security & Actions ---
    fun openChangeUsernameDialog() {
        // Clears any earlier error so the dialog opens without a stale message.
        _uiState.update { it.copy(showChangeUsernamePinDialog = true, pinErrorMessage = null) }
    }

    fun dismissChangeUsernameDialog() {
        // Closes both steps of the username flow, PIN entry and new-name entry.
        _uiState.update { it.copy(showChangeUsernamePinDialog = false, pinErrorMessage = null, showEnterNewUsernameDialog = false) }
    }

    fun verifyPinAndProceed(pin: String) {
        val cleanPin = pin.trim()
        // A blank PIN is rejected locally with no network call; its length and digits are not
        // checked here.
        if (cleanPin.isBlank()) {
            _uiState.update { it.copy(pinErrorMessage = "Please enter the 6-digit One-Time PIN.") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isVerifyingPin = true, pinErrorMessage = null) }

            // Returns false for any failure, so a network error shows the same message as a wrong
            // PIN.
            val isValid = verifyAdminPinOnServer(cleanPin)
            if (isValid) {
                _uiState.update {
                    it.copy(
                        showChangeUsernamePinDialog = false,
                        isVerifyingPin = false,
                        showEnterNewUsernameDialog = true,
                        pinErrorMessage = null
                    )
                }
            } else {
                _uiState.update {
                    it.copy(
                        isVerifyingPin = false,
                        pinErrorMessage = "Invalid or expired One-Time PIN. Ask Admin for a new PIN."
                    )
                }
            }
        }
    }

    fun saveNewUsername(newUsername: String) {
        val cleanName = newUsername.trim()
        // A blank name is ignored silently and the new-name dialog stays open.
        if (cleanName.isBlank()) return

        // Ensure formatting starts with @ if not already present
        val finalizedName = if (cleanName.startsWith("@") || cleanName.startsWith("👑")) {
            cleanName
        } else {
            "@$cleanName"
        }

        viewModelScope.launch {
            // The name is persisted before the dialog closes; if the coroutine is cancelled first,
            // the dialog stays shown.
            settingsDataStore.updateUsername(finalizedName)
            _uiState.update { 
                it.copy(
                    requestedByUsername = finalizedName,
                    showEnterNewUsernameDialog = false
                ) 
            }
        }
    }

    /**
     * Runs on the IO dispatcher and posts {"pin": pin} as JSON. It is true only for a 2xx status
     * with a non-blank body whose "valid" field is true. A body that is not JSON makes the
     * JSONObject constructor throw, which the catch turns into false.
     */
    private suspend fun verifyAdminPinOnServer(pin: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val json = JSONObject()
                json.put("pin", pin)
                val reqBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
                val req = Request.Builder()
                    .url("https://pin-service.example/requests/verify_pin_api.php")
                    .post(reqBody)
                    .build()
                val response = httpClient.newCall(req).execute()
                // A missing body becomes an empty string, which the blank check below treats as
                // failure.
                val respStr = response.body?.string() ?: ""
                // The body is read before closing; isSuccessful only reads the status code, which
                // is still available afterwards.
                response.close()
                if (response.isSuccessful && respStr.isNotBlank()) {
                    val obj = JSONObject(respStr)
                    obj.optBoolean("valid", false)
                } else false
            } catch (e: Exception) {
                false
            }
        }
    }

    fun dismissRecentlyAddedPopup() {
        // Clearing the item hides the popup.
        _uiState.update { it.copy(recentlyAddedItemPopup = null) }
    }

    // --- Admin Reset Request Counter Actions ---
    fun openResetCounterDialog() {
        // Both messages are cleared so a result from an earlier attempt is not shown on reopen.
        _uiState.update { 
            it.copy(
                showResetCounterDialog = true, 
                resetCounterSuccessMessage = null,
                resetCounterErrorMessage = null
            ) 
        }
    }

    fun dismissResetCounterDialog() {
        _uiState.update { 
            it.copy(
                showResetCounterDialog = false, 
                resetCounterSuccessMessage = null,
                resetCounterErrorMessage = null
            ) 
        }
    }

    fun verifyAndResetCounter(enteredPasscode: String) {
        val cleanPasscode = enteredPasscode.trim()
        // A blank passcode is rejected before any network fetch.
        if (cleanPasscode.isBlank()) {
            _uiState.update { it.copy(resetCounterErrorMessage = "Please enter the reset passcode.") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isResettingCounter = true, resetCounterErrorMessage = null) }

            // Fetch and decrypt secure reset passcode dynamically from server
            val settings = AppSettings()
            val secureResult = EncryptedConfigFetcher.fetchServerResetCode(settings.resetCodeUrl)
            // Any fetch failure becomes an empty string, which the next check reports as "could
            // not verify" rather than as a wrong passcode.
            val validPasscode = if (secureResult.isSuccess) {
                secureResult.getOrThrow()
            } else {
                ""
            }

            if (validPasscode.isBlank()) {
                _uiState.update { 
                    it.copy(
                        isResettingCounter = false,
                        resetCounterErrorMessage = "Could not verify the reset passcode. Please try again."
                    ) 
                }
                return@launch
            }

            // The match ignores case, so "AbC" equals "abc".
            if (cleanPasscode.equals(validPasscode, ignoreCase = true)) {
                // The stored timestamp is reset first; then state shows 0 used and remaining equal
                // to maxRequestsAllowed, and the dialog closes.
                settingsDataStore.resetRequestCounterTimestamp()
                _uiState.update { 
                    it.copy(
                        requestsUsedCount = 0,
                        requestsRemaining = it.maxRequestsAllowed,
                        isResettingCounter = false,
                        showResetCounterDialog = false,
                        resetCounterSuccessMessage = "Request counter reset! You now have 5/5 requests available."
                    ) 
                }
            } else {
                _uiState.update { 
                    it.copy(
                        isResettingCounter = false,
                        resetCounterErrorMessage = "Invalid passcode. Please check the reset code on your server."
                    ) 
                }
            }
        }
    }

    fun dismissResetMessages() {
        // Only the messages are cleared; dialog visibility is left unchanged.
        _uiState.update { 
            it.copy(
                resetCounterSuccessMessage = null, 
                resetCounterErrorMessage = null
            ) 
        }
    }


    /**
     * Checks whether the configured Plex server responds and records the result.
     */
    internal fun checkServerConnection(settings: AppSettings) {
        // Each call launches its own check; earlier checks are neither cancelled nor merged.
        viewModelScope.launch {
            HomeViewModelServerCheck(settings, this@HomeViewModel)()
        }
    }

    // --- Forced Changelog Methods ---
    fun dismissChangelogDialog() {
        viewModelScope.launch {
            // Stores 75 as the last seen version code before hiding the dialog.
            settingsDataStore.updateLastSeenVersionCode(75)
            _uiState.update { it.copy(showChangelogDialog = false) }
        }
    }

    fun openChangelogDialogManually() {
        // Shows the dialog without touching the stored version code.
        _uiState.update { it.copy(showChangelogDialog = true) }
    }

    // --- App Update Methods ---
    fun checkAppVersion() {
        // Fetch failures are ignored silently; this method only ever turns the update dialog on,
        // never off.
        viewModelScope.launch {
            val settings = AppSettings()
            val result = EncryptedConfigFetcher.fetchAppVersionInfo(settings.versionCheckUrl)
            if (result.isSuccess) {
                val versionInfo = result.getOrThrow()
                // "1.8.8" is compared as the installed version. A server value of 1.9.0 or 1.8.10
                // shows the dialog; 1.8.8 or 1.8 does not.
                if (isVersionOutdated("1.8.8", versionInfo.versionName)) {
                    _uiState.update {
                        it.copy(
                            showUpdateRequiredDialog = true,
                            versionInfo = versionInfo
                        )
                    }
                }
            }
        }
    }

    fun downloadAndInstallUpdate(context: Context, downloadUrl: String) {
        viewModelScope.launch {
            // The progress fields are reset so a retry after an error starts from 0 with no old
            // error text.
            _uiState.update {
                it.copy(
                    isDownloadingUpdate = true,
                    downloadProgressPercent = 0,
                    downloadProgressText = "Starting Download...",
                    downloadErrorMessage = null,
                    isDownloadComplete = false
                )
            }
            // Progress and status text go straight into state from the downloader callbacks.
            AppUpdateDownloader.downloadApk(
                context = context,
                apkUrl = downloadUrl,
                onProgress = { progress, status ->
                    _uiState.update {
                        it.copy(downloadProgressPercent = progress, downloadProgressText = status)
                    }
                },
                onSuccess = { file ->
                    _uiState.update {
                        it.copy(
                            isDownloadingUpdate = false,
                            downloadProgressPercent = 100,
                            downloadProgressText = "Download Complete!",
                            isDownloadComplete = true,
                            downloadedApkFile = file
                        )
                    }
                    AppUpdateDownloader.installApk(context, file)
                },
                onError = { error ->
                    _uiState.update {
                        it.copy(
                            isDownloadingUpdate = false,
                            downloadErrorMessage = error
                        )
                    }
                }
            )
        }
    }

    fun triggerInstallDownloadedApk(context: Context) {
        // Does nothing until a download has succeeded, because only onSuccess above sets
        // downloadedApkFile in this class.
        _uiState.value.downloadedApkFile?.let { file ->
            AppUpdateDownloader.installApk(context, file)
        }
    }

    /**
     * Compares dot-separated numbers part by part, padding the shorter list with zeros. Parts that
     * are not integers are dropped, which shifts later parts left. For example "2.0-beta" yields
     * [2], and 1.8.8 against [2] returns true at the first part.
     */
    private fun isVersionOutdated(current: String, latest: String): Boolean {
        // A latest value with no dot, such as "2", is never treated as newer.
        if (latest.isBlank() || !latest.contains(".")) return false
        val currentParts = current.trim().split(".").mapNotNull { it.toIntOrNull() }
        val latestParts = latest.trim().split(".").mapNotNull { it.toIntOrNull() }
        if (currentParts.isEmpty() || latestParts.isEmpty()) return false

        val maxLength = maxOf(currentParts.size, latestParts.size)
        for (index in 0 until maxLength) {
            val currentValue = if (index in currentParts.indices) currentParts[index] else 0
            val latestValue = if (index in latestParts.indices) latestParts[index] else 0
            if (currentValue < latestValue) return true
            if (currentValue > latestValue) return false
        }
        return false
    }

    fun syncLibrary() {
        viewModelScope.launch {
            // 1. Show initial progress (5%)
            _uiState.update { it.copy(isSyncingLibrary = true, syncProgressPercent = 5, syncStatusText = "Syncing Plex Library... 5%") }

            // Takes one snapshot of the settings; changes made during the sync do not affect this
            // run.
            val settings = settingsDataStore.settingsFlow.first()

            // Lazy fetch fallback if settings are empty
            var serverUrl = settings.plexServerUrl
            var token = settings.plexToken

            // If the fetch fails, the values stay blank and the run ends as Not Linked. Fetched
            // values are used for this run only and are not stored here.
            if (serverUrl.isBlank() || token.isBlank()) {
                val fetchResult = EncryptedConfigFetcher.fetchAndDecryptPlexConfig(settings.plexConfigUrl)
                if (fetchResult.isSuccess) {
                    val config = fetchResult.getOrThrow()
                    serverUrl = config.serverUrl
                    token = config.token
                }
            }

            if (serverUrl.isBlank() || token.isBlank()) {
                _uiState.update { it.copy(isSyncingLibrary = false, syncProgressPercent = 0, syncStatusText = "Not Linked", isLinked = false) }
                return@launch
            }

            // 2. Perform full library sync
            val result = plexRepository.syncFullPlexLibrary(serverUrl, token) { progress ->
                _uiState.update {
                    it.copy(syncProgressPercent = progress, syncStatusText = "Syncing Plex Library... $progress%")
                }
            }

            // A failed result maps to 0. The three outcomes are success with items (cache saved),
            // success with zero items (linked, cache untouched) and failure (not linked).
            val itemCount = result.getOrNull() ?: 0
            if (result.isSuccess && itemCount > 0) {
                val syncTime = System.currentTimeMillis()
                // Only a sync that returned items updates the cached sync time and item count.
                settingsDataStore.updateSyncCache(syncTime, itemCount)

                _uiState.update {
                    it.copy(
                        isSyncingLibrary = false,
                        isLinked = true,
                        syncStatusText = "Synced • $itemCount Items",
                        libraryCount = itemCount,
                        syncProgressPercent = 100
                    )
                }
            } else {
                if (result.isSuccess) {
                    // Success but 0 items
                    _uiState.update {
                        it.copy(
                            isSyncingLibrary = false,
                            isLinked = true,
                            syncStatusText = "Linked",
                            libraryCount = itemCount,
                            syncProgressPercent = 100
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(isSyncingLibrary = false, syncProgressPercent = 0, syncStatusText = "Not Linked", isLinked = false)
                    }
                }
            }
        }
    }

    class Factory(
        private val settingsDataStore: SettingsDataStore,
        private val plexRepository: PlexRepository,
        private val historyRepository: HistoryRepository
    ) : ViewModelProvider.Factory {
        /**
         * The requested class is not checked; any request yields a new HomeViewModel cast to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return HomeViewModel(settingsDataStore, plexRepository, historyRepository) as T
        }
    }
}
