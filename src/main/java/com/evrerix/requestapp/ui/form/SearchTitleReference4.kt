/*
 * Binds a FormViewModel as a no-argument callback that calls its searchTitle.
 */
package com.evrerix.requestapp.ui.form

private class SearchTitleReference4(private val receiver: FormViewModel) : () -> Unit {
    override fun invoke() = receiver.searchTitle()
}
