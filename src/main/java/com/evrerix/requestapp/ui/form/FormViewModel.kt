/*
 * Backs a media request form: it holds one FormUiState flow and changes it in response to form
 * events, online search results, settings and history. Settings and history flows are collected
 * from init, and each settings emission reloads the three discovery sections. Search runs in
 * steps: searchTitle fills the result list, selectSearchResult fetches details into the item, then
 * Telegram text is rebuilt from a template and the Plex library is checked. The Telegram post text
 * is derived state: many field updaters regenerate it from the template, and that regeneration
 * overwrites hand edits. Sending and saving hand the current item to helper objects, which are
 * built with this view model.
 */
package com.evrerix.requestapp.ui.form

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrerix.requestapp.data.local.SettingsDataStore
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.MediaType
import com.evrerix.requestapp.data.model.SearchResultItem
import com.evrerix.requestapp.data.remote.config.EncryptedConfigFetcher
import com.evrerix.requestapp.data.repository.HistoryRepository
import com.evrerix.requestapp.data.repository.MediaRepository
import com.evrerix.requestapp.data.repository.PlexRepository
import com.evrerix.requestapp.data.repository.TelegramRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The repositories, the settings store and _uiState are internal, so code in the same module,
 * including the helper objects constructed with this instance, can reach them; plexRepository is
 * used only here.
 */
class FormViewModel(
    internal val mediaRepository: MediaRepository,
    internal val telegramRepository: TelegramRepository,
    internal val historyRepository: HistoryRepository,
    internal val settingsDataStore: SettingsDataStore,
    private val plexRepository: PlexRepository
) : ViewModel() {

    /**
     * Each change goes through MutableStateFlow.update, which retries its lambda against the
     * latest value, so concurrent coroutines do not lose each other's copy() changes.
     */
    internal val _uiState = MutableStateFlow(FormUiState())
    val uiState: StateFlow<FormUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // collectLatest cancels the block still running for an older settings value when a new
            // one arrives; the sections are reloaded after the collector runs so the loaders read
            // the appSettings present at that point.
            settingsDataStore.settingsFlow.collectLatest { settings ->
                FormSettingsCollector(this@FormViewModel)(settings)
                loadDiscoverySections()
            }
        }
        viewModelScope.launch {
            // Each emission of the full history list is handed to a fresh RecentRequestCounter; a
            // newer list cancels work still pending for the previous one.
            historyRepository.getAllHistory().collectLatest { historyRecords ->
                RecentRequestCounter(this@FormViewModel)(historyRecords)
            }
        }
        // This runs before the settings flow has emitted, so it reads whatever appSettings
        // FormUiState starts with; the collector above loads the sections again once settings
        // arrive.
        loadDiscoverySections()
    }

    fun loadDiscoverySections() {
        viewModelScope.launch {
            // The key and the type are read once, when the coroutine starts, so a later type
            // change takes effect only through another call, which updateType makes.
            val apiKey = _uiState.value.appSettings.tmdbApiKey
            val activeType = _uiState.value.mediaItem.type

            // The three loaders run concurrently as children of this coroutine, and only the
            // trending loader is given the active type.
            launch { TrendingSectionLoader(this@FormViewModel, apiKey, activeType)() }
            launch { UpcomingSectionLoader(this@FormViewModel, apiKey)() }
            launch { TvAiringSectionLoader(this@FormViewModel, apiKey)() }
        }
    }

    fun loadFromHistory(historyId: Long) {
        // Ids of zero or below return without a lookup and without any state change.
        if (historyId <= 0L) return
        viewModelScope.launch {
            val item = historyRepository.getById(historyId)
            // A missing record leaves the form as it was; a found one also becomes
            // initialMediaItem, so resetForm later returns to this record.
            if (item != null) {
                _uiState.update { 
                    it.copy(
                        mediaItem = item, 
                        initialMediaItem = item, 
                        searchQuery = item.title
                    ) 
                }
            }
        }
    }

    fun onSearchQueryChange(query: String) {
        // Typing clears any earlier search error, so a stale message never sits beside a new
        // query.
        _uiState.update { it.copy(searchQuery = query, searchError = null) }
    }

    fun searchTitle() {
        val query = _uiState.value.searchQuery.trim()
        // A blank or whitespace-only query sets an error and makes no request.
        if (query.isBlank()) {
            _uiState.update { it.copy(searchError = "Please enter a title to search") }
            return
        }

        viewModelScope.launch {
            // Old results are cleared before the request, so a failure or an empty result never
            // shows the previous list.
            _uiState.update { it.copy(isSearching = true, searchError = null, searchResults = emptyList()) }
            val apiKey = _uiState.value.appSettings.tmdbApiKey
            val selectedType = _uiState.value.mediaItem.type 

            val result = mediaRepository.searchMedia(apiKey, query, selectedType)
            result.onSuccess { results ->
                // Keep only results of the selected type
                val filteredResults = results.filter { it.mediaType == selectedType }
                
                if (filteredResults.isEmpty()) {
                    _uiState.update {
                        it.copy(
                            isSearching = false, 
                            searchError = "No ${selectedType.displayName.lowercase()} found for '$query'. Try another search term."
                        )
                    }
                } else {
                    _uiState.update { 
                        it.copy(
                            isSearching = false, 
                            showSearchResultsDialog = true, 
                            searchResults = filteredResults
                        ) 
                    }
                }
            }
            result.onFailure { error ->
                _uiState.update {
                    // A null localizedMessage falls back to the fixed text.
                    it.copy(isSearching = false, searchError = error.localizedMessage ?: "Failed to search online database")
                }
            }
        }
    }

    fun dismissSearchResultsDialog() {
        _uiState.update { it.copy(showSearchResultsDialog = false) }
    }

    fun selectSearchResult(resultItem: SearchResultItem) {
        // The dialog closes and the spinner starts right away, before the coroutine begins the
        // details request.
        _uiState.update { it.copy(showSearchResultsDialog = false, isFetchingDetails = true, detailsError = null) }
        viewModelScope.launch {
            val apiKey = _uiState.value.appSettings.tmdbApiKey
            val result = mediaRepository.getMediaDetails(apiKey, resultItem.tmdbId, resultItem.mediaType)
            result.onSuccess { details ->
                val settings = _uiState.value.appSettings
                val configUser = settings.requestedByUsername

                // A non-blank configured username replaces the one in the details; a blank setting
                // keeps the fetched value.
                val updatedItem = details.copy(
                    requestedByUsername = if (configUser.isNotBlank()) configUser else details.requestedByUsername
                )
                // Setting initialMediaItem as well makes resetForm return to these fetched
                // details.
                _uiState.update { 
                    it.copy(
                        mediaItem = updatedItem, 
                        initialMediaItem = updatedItem, 
                        isFetchingDetails = false
                    ) 
                }
                // The state must hold the new item first, because the template step reads
                // mediaItem from _uiState; the Plex check gets the item directly.
                updateTelegramTextFromTemplate()
                checkItemInPlexLibrary(updatedItem)
            }
            result.onFailure { error ->
                _uiState.update { 
                    it.copy(
                        isFetchingDetails = false, 
                        detailsError = error.localizedMessage ?: "Failed to fetch media details"
                    ) 
                }
            }
        }
    }

    private fun checkItemInPlexLibrary(item: MediaItem) {
        // An item with a blank title is not checked, and isCheckingPlex is left untouched.
        if (item.title.isBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isCheckingPlex = true) }
            val settings = _uiState.value.appSettings
            
            var serverUrl = settings.plexServerUrl
            var token = settings.plexToken

            // If manual settings are blank, try remote config URL fetch
            if (serverUrl.isBlank() || token.isBlank()) {
                // If either manual value is blank, a successful remote fetch replaces both of
                // them; for example, a manual server with a blank token uses the remote server and
                // the remote token. A failed fetch keeps the manual values.
                val remoteResult = EncryptedConfigFetcher.fetchAndDecryptPlexConfig(settings.plexConfigUrl)
                if (remoteResult.isSuccess) {
                    remoteResult.getOrThrow().let {
                        serverUrl = it.serverUrl
                        token = it.token
                    }
                }
            }

            // With no usable server and token, the check ends quietly and the item is shown as not
            // in the library.
            if (serverUrl.isBlank() || token.isBlank()) {
                // If NO Plex integration is configured, just clear status silently
                _uiState.update { it.copy(isCheckingPlex = false, isInPlexLibrary = false) }
                return@launch
            }

            val result = plexRepository.checkPlexLibrary(
                serverUrl = serverUrl,
                token = token,
                title = item.title,
                type = item.type,
                year = item.year
            )

            // A failed lookup is shown the same way as "not in library", with no error message.
            result.onSuccess { exists ->
                _uiState.update { it.copy(isInPlexLibrary = exists, isCheckingPlex = false) }
            }.onFailure {
                _uiState.update { it.copy(isInPlexLibrary = false, isCheckingPlex = false) }
            }
        }
    }

    // Update Item Callbacks
    fun updateType(type: MediaType) {
        // A type change affects the season, episode and part lines of the template and the
        // trending loader, so both are refreshed.
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(type = type)) }
        updateTelegramTextFromTemplate()
        loadDiscoverySections()
    }

    fun updateTitle(title: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(title = title)) }
        updateTelegramTextFromTemplate()
    }

    /**
     * Only the type, title, year, IMDb, part, season and episode updaters regenerate the post;
     * edits to this and the other fields reach {GENRE}, {DESCRIPTION} and similar tokens only
     * after regenerateTelegramText.
     */
    fun updateOriginalTitle(originalTitle: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(originalTitle = originalTitle)) }
    }

    fun updateYear(year: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(year = year)) }
        updateTelegramTextFromTemplate()
    }

    fun updateGenre(genre: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(genre = genre)) }
    }

    fun updateDescription(description: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(description = description)) }
    }

    fun updateImdbRating(rating: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(imdbRating = rating)) }
    }

    fun updateImdbId(id: String) {
        val cleanedId = id.trim()
        // A blank id also clears the stored URL; otherwise the URL is always rebuilt from the
        // trimmed id.
        val fullUrl = if (cleanedId.isNotBlank()) "https://www.imdb.com/title/$cleanedId/" else ""
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(imdbId = cleanedId, imdbUrl = fullUrl)) }
        updateTelegramTextFromTemplate()
    }

    fun updateImdbUrl(url: String) {
        val cleanedUrl = url.trim()
        // The first "tt" followed by digits becomes the id, so a pasted title URL whose path holds
        // tt0133093 yields "tt0133093"; a URL with no such match clears the id.
        val extractedId = Regex("tt\\d+").find(cleanedUrl)?.value ?: ""
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(imdbUrl = cleanedUrl, imdbId = extractedId)) }
        updateTelegramTextFromTemplate()
    }

    fun updatePosterUrl(url: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(posterUrl = url)) }
    }

    fun updateReleaseDate(date: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(releaseDate = date)) }
    }

    fun updateRuntime(runtime: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(runtime = runtime)) }
    }

    fun updateDirector(director: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(director = director)) }
    }

    fun updateCast(cast: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(cast = cast)) }
    }

    fun updateCountry(country: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(country = country)) }
    }

    fun updateLanguage(language: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(language = language)) }
    }

    fun updatePartNumber(part: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(partNumber = part)) }
        updateTelegramTextFromTemplate()
    }

    fun updateSeasons(seasons: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(seasons = seasons)) }
        updateTelegramTextFromTemplate()
    }

    fun updateEpisodes(episodes: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(episodes = episodes)) }
        updateTelegramTextFromTemplate()
    }

    fun updateStreamingInfo(info: String) {
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(streamingInfo = info)) }
    }

    fun updateTelegramPostText(text: String) {
        // Hand edits last only until the next regeneration, for example after updateTitle or
        // updateYear.
        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(telegramPostText = text)) }
    }

    fun regenerateTelegramText() {
        updateTelegramTextFromTemplate()
    }

    /**
     * Fills the template's tokens from the current item and settings and stores the result as
     * telegramPostText.
     */
    internal fun updateTelegramTextFromTemplate() {
        val item = _uiState.value.mediaItem
        // With a blank title the existing post text is left as it is.
        if (item.title.isBlank()) return

        val settings = _uiState.value.appSettings
        var template = settings.telegramTemplate
        if (template.isBlank()) {
            template = "Requested By - {USER_NAME}\nName - {FORMATTED_NAME}\n{YEAR}\n{SEASON_LINE}{EPISODE_LINE}{IMDB_ID}\nIMDB - {IMDB_URL}"
        }

        // Prepend 'Requested By' if it's missing from the template
        if (!template.contains("{USER_NAME}") && !template.contains("Requested By")) {
            // Added only when the template has neither the token nor the literal words, so a
            // template already containing "Requested By" is not changed.
            template = "Requested By - {USER_NAME}\n$template"
        }

        // If template references {SEASON_LINE} but does not contain {EPISODE_LINE}, append it
        if (!template.contains("{EPISODE_LINE}") && template.contains("{SEASON_LINE}")) {
            // Makes sure an episode line always follows the season line, even in custom templates
            // written without {EPISODE_LINE}.
            template = template.replace("{SEASON_LINE}", "{SEASON_LINE}{EPISODE_LINE}")
        }

        var baseName = item.title
        // For a movie titled "Dune" with part "2" and year "2024", this gives "Dune Part 2
        // (2024)"; a title already ending in "2" is left as it is.
        if (item.type == MediaType.MOVIE && item.partNumber.isNotBlank()) {
            val cleanPart = item.partNumber.trim()
            if (!baseName.endsWith(cleanPart, ignoreCase = true)) {
                baseName = "$baseName Part $cleanPart"
            }
        }
        val formattedName = if (item.year.isNotBlank()) {
            "$baseName (${item.year})"
        } else {
            baseName
        }

        // The item's username comes first, then the configured one, then "@User".
        val effectiveUsername = if (item.requestedByUsername.isNotBlank()) {
            item.requestedByUsername
        } else {
            settings.requestedByUsername.ifBlank { "@User" }
        }

        // Each line carries its own newline, so for a movie or a blank count the token collapses
        // to nothing and leaves no empty line.
        val seasonLine = if (item.type == MediaType.TV_SHOW && item.seasons.isNotBlank()) {
            "Season ${item.seasons}\n"
        } else {
            ""
        }

        val episodeLine = if (item.type == MediaType.TV_SHOW && item.episodes.isNotBlank()) {
            "Episodes ${item.episodes}\n"
        } else {
            ""
        }

        val appliedId = item.imdbId.trim()
        // A stored URL takes precedence over one built from the id.
        val appliedUrl = when {
            item.imdbUrl.isNotBlank() -> item.imdbUrl.trim()
            appliedId.isNotBlank() -> "https://www.imdb.com/title/$appliedId/"
            else -> ""
        }

        // String.replace swaps every occurrence of each token, and the tokens are replaced in this
        // order; tokens missing from the list stay in the text as written.
        val generatedText = template
            .replace("{USER_NAME}", effectiveUsername)
            .replace("{FORMATTED_NAME}", formattedName)
            .replace("{TITLE}", item.title)
            .replace("{YEAR}", item.year)
            .replace("{IMDB_RATING}", item.imdbRating)
            .replace("{IMDB_ID}", appliedId)
            .replace("{IMDB_URL}", appliedUrl)
            .replace("{GENRE}", item.genre)
            .replace("{DESCRIPTION}", item.description)
            .replace("{RELEASE_DATE}", item.releaseDate)
            .replace("{RUNTIME}", item.runtime)
            .replace("{DIRECTOR}", item.director)
            .replace("{CAST}", item.cast)
            .replace("{COUNTRY}", item.country)
            .replace("{LANGUAGE}", item.language)
            .replace("{SEASON_LINE}", seasonLine)
            .replace("{EPISODE_LINE}", episodeLine)
            .replace("{SEASONS}", item.seasons)
            .replace("{EPISODES}", item.episodes)
            .replace("{STREAMING_INFO}", item.streamingInfo)
            .replace("{PART_NUMBER}", item.partNumber)

        _uiState.update { it.copy(mediaItem = it.mediaItem.copy(telegramPostText = generatedText)) }
    }

    fun openTelegramPreview() {
        // Text is generated only when none exists, so an edited post is previewed unchanged.
        if (_uiState.value.mediaItem.telegramPostText.isBlank()) {
            updateTelegramTextFromTemplate()
        }
        _uiState.update { it.copy(isPreviewOpen = true) }
    }

    fun closeTelegramPreview() {
        _uiState.update { it.copy(isPreviewOpen = false) }
    }

    fun toggleSendWithPoster(enabled: Boolean) {
        _uiState.update { it.copy(sendWithPoster = enabled) }
    }

    fun sendToTelegram() {
        // The snapshot is taken before the sending flag is set and is what gets passed on; a blank
        // post returns without setting any flag.
        val state = _uiState.value
        val item = state.mediaItem
        if (item.telegramPostText.isBlank()) return

        _uiState.update { it.copy(isSendingToTelegram = true, sendErrorMessage = null, sendSuccessMessage = null) }

        viewModelScope.launch {
            sendToTelegram(state)
        }
    }

    fun saveToHistory() {
        val item = _uiState.value.mediaItem
        // Items with a blank title are never saved.
        if (item.title.isBlank()) return

        viewModelScope.launch {
            SaveToHistoryAction(this@FormViewModel, item)()
        }
    }

    fun dismissSavedToHistoryMessage() {
        _uiState.update { it.copy(isSavedToHistoryMessageShown = false) }
    }

    fun dismissSendStatusMessages() {
        _uiState.update { it.copy(sendSuccessMessage = null, sendErrorMessage = null) }
    }

    /**
     * Restores the last item loaded from history or search details; searchQuery and the Plex
     * result are left as they are.
     */
    fun resetForm() {
        _uiState.update { 
            it.copy(
                mediaItem = it.initialMediaItem, 
                searchError = null, 
                detailsError = null
            ) 
        }
    }

    /**
     * Unlike resetForm, this starts from an empty item and only carries over the configured
     * username; the cleared item's Plex result goes with it. initialMediaItem is left unchanged.
     */
    fun clearForm() {
        _uiState.update { 
            val usernameConfig = it.appSettings.requestedByUsername
            it.copy(
                searchQuery = "",
                mediaItem = MediaItem(requestedByUsername = usernameConfig),
                isInPlexLibrary = false,
                searchError = null,
                detailsError = null
            ) 
        }
    }

    /**
     * Always builds a FormViewModel from the held dependencies whatever modelClass asks for; the
     * unchecked cast holds only when that class is requested.
     */
    class Factory(
        private val mediaRepository: MediaRepository,
        private val telegramRepository: TelegramRepository,
        private val historyRepository: HistoryRepository,
        private val settingsDataStore: SettingsDataStore,
        private val plexRepository: PlexRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FormViewModel(
                mediaRepository, 
                telegramRepository, 
                historyRepository, 
                settingsDataStore,
                plexRepository
            ) as T
        }
    }
}
