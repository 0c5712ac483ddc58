/*
 * Binds a FormViewModel as a string callback that passes each query to onSearchQueryChange.
 */
package com.evrerix.requestapp.ui.form

private class SearchQueryChangeReference(private val receiver: FormViewModel) : (String) -> Unit {
    override fun invoke(query: String) = receiver.onSearchQueryChange(query)
}
