package com.evrerix.requestapp.ui.form

import com.evrerix.requestapp.data.model.MediaType
import kotlinx.coroutines.flow.update

/** Fetches trending titles for the current media type and stores them in UI state. */
internal class TrendingSectionLoader(
    private val viewModel: FormViewModel,
    private val apiKey: String,
    private val currentType: MediaType
) {
    suspend operator fun invoke() {
        // On failure, trendingMediaList keeps its previous value and nothing else is updated.
        viewModel.mediaRepository.getTrendingMedia(apiKey, currentType).onSuccess {
            viewModel._uiState.update { state -> state.copy(trendingMediaList = it) }
        }
    }
}
