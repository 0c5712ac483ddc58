/*
 * Adapts FormViewModel.openTelegramPreview into a plain no-argument function value for callbacks.
 */
package com.evrerix.requestapp.ui.form

internal class TelegramPreviewAction(private val receiver: FormViewModel) : () -> Unit {
    override fun invoke() = receiver.openTelegramPreview()
}
