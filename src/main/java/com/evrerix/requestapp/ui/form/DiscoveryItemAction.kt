/*
 * Holds one search result with its view model as a no-argument callback that selects that result
 * when invoked.
 */
package com.evrerix.requestapp.ui.form

import com.evrerix.requestapp.data.model.SearchResultItem

internal class DiscoveryItemAction(
    private val viewModel: FormViewModel,
    private val item: SearchResultItem,
) : () -> Unit {
    override fun invoke() = viewModel.selectSearchResult(item)
}
