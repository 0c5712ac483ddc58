/*
 * Binds a FormViewModel as a string callback that passes each new value to updateEpisodes.
 */
package com.evrerix.requestapp.ui.form

private class UpdateEpisodesReference(private val receiver: FormViewModel) : (String) -> Unit {
    override fun invoke(episodes: String) = receiver.updateEpisodes(episodes)
}
