/*
 * Binds a FormViewModel as a no-argument callback that calls its saveToHistory.
 */
package com.evrerix.requestapp.ui.form

private class SaveToHistoryReference2(private val receiver: FormViewModel) : () -> Unit {
    override fun invoke() = receiver.saveToHistory()
}
