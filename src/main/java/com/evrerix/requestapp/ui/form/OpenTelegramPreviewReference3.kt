/*
 * Binds a FormViewModel as a no-argument callback that calls its openTelegramPreview.
 */
package com.evrerix.requestapp.ui.form

private class OpenTelegramPreviewReference3(private val receiver: FormViewModel) : () -> Unit {
    override fun invoke() = receiver.openTelegramPreview()
}
