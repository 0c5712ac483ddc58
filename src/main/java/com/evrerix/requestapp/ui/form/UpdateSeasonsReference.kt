/*
 * Binds a FormViewModel as a string callback that passes each new value to updateSeasons.
 */
package com.evrerix.requestapp.ui.form

private class UpdateSeasonsReference(private val receiver: FormViewModel) : (String) -> Unit {
    override fun invoke(seasons: String) = receiver.updateSeasons(seasons)
}
