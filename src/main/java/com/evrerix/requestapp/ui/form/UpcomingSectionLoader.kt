package com.evrerix.requestapp.ui.form

import kotlinx.coroutines.flow.update

/** Loads upcoming digital movie releases and stores them in UI state. */
internal class UpcomingSectionLoader(
    private val viewModel: FormViewModel,
    private val apiKey: String,
) {
    suspend operator fun invoke() {
        // On failure, upcomingDigitalList keeps its previous value and no error is recorded.
        viewModel.mediaRepository.getUpcomingDigitalMovies(apiKey).onSuccess {
            viewModel._uiState.update { state -> state.copy(upcomingDigitalList = it) }
        }
    }
}
