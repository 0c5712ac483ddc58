package com.evrerix.requestapp.ui.form

import kotlinx.coroutines.flow.update

/** Loads TV shows airing today and stores them in UI state. */
internal class TvAiringSectionLoader(
    private val viewModel: FormViewModel,
    private val apiKey: String,
) {
    suspend operator fun invoke() {
        // On failure, tvAiringTodayList keeps its previous value and no error is recorded.
        viewModel.mediaRepository.getTvAiringToday(apiKey).onSuccess {
            viewModel._uiState.update { state -> state.copy(tvAiringTodayList = it) }
        }
    }
}
