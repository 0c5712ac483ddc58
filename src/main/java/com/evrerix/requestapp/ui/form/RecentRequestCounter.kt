package com.evrerix.requestapp.ui.form

import com.evrerix.requestapp.data.model.MediaItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Counts the current user's requests added within the last 12 hours, or since
 * the last counter reset if that is later, and stores how many of the 5
 * allowed requests remain.
 */
internal class RecentRequestCounter(private val viewModel: FormViewModel) {
    suspend operator fun invoke(list: List<MediaItem>) {
        val settings = viewModel.settingsDataStore.settingsFlow.first()
        val myRequesterName = settings.requestedByUsername
        // 43_200_000 ms is 12 hours. A counter reset later than that moves the window start
        // forward, so older requests stop counting.
        val windowStart = maxOf(
            System.currentTimeMillis() - 43_200_000L,
            settings.lastCounterResetTimestamp
        )
        // A blank name on either side counts the item as the current user's.
        val count = list.count { item ->
            val matchesUser = myRequesterName.isBlank() ||
                item.requestedByUsername.isBlank() ||
                item.requestedByUsername.equals(myRequesterName, ignoreCase = true)
            matchesUser && item.dateAdded >= windowStart
        }
        // This is clamped at zero. For example, 7 recent requests gives 0 rather than -2.
        val remaining = maxOf(0, requestsPerPeriod() - count)
        viewModel._uiState.update { it.copy(requestsRemaining = remaining, requestsUsedCount = count) }
    }

    private fun requestsPerPeriod(): Int = 5
}
