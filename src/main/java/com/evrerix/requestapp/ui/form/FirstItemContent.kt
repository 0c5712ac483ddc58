/*
 * Renders the entry at a list index as a discovery card whose click selects that result in the
 * view model.
 */
package com.evrerix.requestapp.ui.form

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evrerix.requestapp.data.model.SearchResultItem

private class FirstItemContent(
    private val items: List<Any?>,
    private val viewModel: FormViewModel,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if the index is out of range or the entry is not a SearchResultItem.
        val item = items[index] as SearchResultItem
        // Keyed on viewModel and item, so recompositions reuse the same click lambda until either
        // changes.
        val onClick = remember(viewModel, item) { { viewModel.selectSearchResult(item) } }
        DiscoveryItemCard(item = item, onClick = onClick)
    }
}
