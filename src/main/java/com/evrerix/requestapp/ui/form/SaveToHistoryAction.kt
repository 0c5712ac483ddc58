package com.evrerix.requestapp.ui.form

import com.evrerix.requestapp.data.model.MediaItem
import kotlinx.coroutines.flow.update

/**
 * Saves the item to history, setting [MediaItem.dateAdded] to the current
 * time if it is unset, then marks the item as saved in UI state.
 */
internal class SaveToHistoryAction(
    private val viewModel: FormViewModel,
    private val item: MediaItem
) {
    suspend operator fun invoke() {
        // Zero means unset. An existing timestamp is kept, so saving again does not move the item
        // into the recent-request window.
        val toSave = if (item.dateAdded == 0L)
            item.copy(dateAdded = System.currentTimeMillis())
        else
            item
        viewModel.historyRepository.saveItem(toSave)
        // This is set only after saveItem returns. If saveItem throws, isSavedToHistoryMessageShown stays
        // unchanged.
        viewModel._uiState.update { it.copy(isSavedToHistoryMessageShown = true) }
    }
}
