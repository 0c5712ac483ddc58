package com.evrerix.requestapp.ui.form

import com.evrerix.requestapp.data.model.AppSettings
import kotlinx.coroutines.flow.update

/** Mirrors the current app settings into UI state and refreshes the template text when a title is loaded. */
internal class FormSettingsCollector(private val viewModel: FormViewModel) {
    suspend operator fun invoke(settings: AppSettings) {
        // Settings are stored before the template refresh so the refresh reads the new values.
        // With a blank title, the text is left unchanged.
        viewModel._uiState.update { it.copy(appSettings = settings) }
        if (viewModel.uiState.value.mediaItem.title.isNotBlank()) {
            viewModel.updateTelegramTextFromTemplate()
        }
    }
}
