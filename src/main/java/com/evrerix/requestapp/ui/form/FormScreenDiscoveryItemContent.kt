/*
 * Draws the search result at a lazy-list index as a card whose click action is tied to the view
 * model.
 */
package com.evrerix.requestapp.ui.form

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evrerix.requestapp.data.model.SearchResultItem

class FormScreenDiscoveryItemContent(
    private val items: List<SearchResultItem>,
    private val viewModel: FormViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on the view model and the item, so the action is rebuilt only when either one
        // changes.
        val onClick = remember(viewModel, item) { DiscoveryItemAction(viewModel, item) }
        DiscoveryItemCard(item, onClick)
    }
}
