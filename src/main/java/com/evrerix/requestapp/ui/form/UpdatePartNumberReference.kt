/*
 * Binds a FormViewModel as a string callback that passes each new value to updatePartNumber.
 */
package com.evrerix.requestapp.ui.form

private class UpdatePartNumberReference(private val receiver: FormViewModel) : (String) -> Unit {
    override fun invoke(partNumber: String) = receiver.updatePartNumber(partNumber)
}
