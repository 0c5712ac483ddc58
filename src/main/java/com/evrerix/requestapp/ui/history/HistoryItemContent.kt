/*
 * Renders one history row as a HistoryCard for the item at index i. It checks the shared UI state
 * to see whether this item is being resent. It passes each card action to the view model, the edit
 * callback, a view intent for the IMDb link, or the delete-confirmation state. Delete only stores
 * the item in itemToDelete and leaves the rest to whoever watches that state.
 */
package com.evrerix.requestapp.ui.history

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evrerix.requestapp.data.model.MediaItem

class HistoryItemContent(
    private val items: List<MediaItem>,
    private val onEditMediaItem: (Long) -> Unit,
    private val viewModel: HistoryViewModel,
    private val context: Context,
    private val state: State<HistoryUiState>,
    private val itemToDelete: MutableState<MediaItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // A null isResendingId never equals a Long id, so no card shows as resending.
        val isResending = state.value.isResendingId == item.id
        HistoryCard(
            item = item,
            isResending = isResending,
            onEdit = { onEditMediaItem(item.id) },
            onToggleAdded = {
                viewModel.toggleItemAddedStatus(item)
            },
            onOpenImdb = {
                if (item.imdbUrl.isNotBlank()) {
                    // startActivity throws when no app can handle the URL; the tap then does
                    // nothing.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.imdbUrl))
                        context.startActivity(intent)
                    } catch (_: Exception) {
                        // Ignore if the link can't be opened
                    }
                }
            },
            onResend = {
                viewModel.resendToTelegram(item)
            },
            onDelete = { itemToDelete.value = item }
        )
    }
}
