/*
 * Checks the derived flags on FormUiState directly, with no view model. Each test builds states
 * from a few fields and compares a list of outcomes in one assertion, so the expected list follows
 * the order of the calls. Dates come from days(), which shifts today's date, so the boundaries
 * hold on whatever day the suite runs.
 */
package com.evrerix.requestapp.ui

import com.evrerix.requestapp.data.model.AppSettings
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.MediaType
import com.evrerix.requestapp.ui.form.FormUiState
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class FormUiStateTest {
    /**
     * Returns an ISO date string, for example today plus 91 days, which is the form the
     * release-date checks parse.
     */
    private fun days(offset: Long) = LocalDate.now().plusDays(offset).toString()

    @Test
    fun vipUsersEscapeTheRateLimit() {
        fun blocked(user: String, remaining: Int, admin: Boolean = false) =
            FormUiState(appSettings = AppSettings(requestedByUsername = user, isAdminBuild = admin), requestsRemaining = remaining).isRateLimitBlocked
        // Only an ordinary username with zero requests left is blocked. One request left, a name
        // with the crown marker, the owner handle, or an admin build each escape the limit.
        assertEquals(listOf(true, false, false, false, false),
            listOf(blocked("@neo", 0), blocked("@neo", 1), blocked(" 👑 King", 0), blocked("@appowner_x", 0), blocked("@neo", 0, admin = true)))
    }

    @Test
    fun farFutureReleasesAreBlockedByDateOrYear() {
        fun blocked(date: String, year: String = "") = FormUiState(mediaItem = MediaItem(releaseDate = date, year = year)).isFarFutureReleaseBlocked
        val nextYear = (LocalDate.now().year + 1).toString()
        // A date 91 days ahead is blocked and 89 days ahead is not. With no date, next year's year
        // blocks. Unparseable text or a date 400 days back does not block.
        assertEquals(listOf(true, false, true, false, false),
            listOf(blocked(days(91)), blocked(days(89)), blocked("", nextYear), blocked("not a date", "soon"), blocked(days(-400))))
    }

    @Test
    fun cinemaWarningCoversMoviesFromSixtyDaysBeforeToFifteenAfter() {
        fun warned(date: String, type: MediaType = MediaType.MOVIE) = FormUiState(mediaItem = MediaItem(releaseDate = date, type = type)).isCinemaCamWarning
        // A movie 59 days after release or 14 days before it warns; 61 days after or 16 days
        // before does not. A TV show and an empty date never warn.
        assertEquals(listOf(true, true, false, false, false, false),
            listOf(warned(days(-59)), warned(days(14)), warned(days(-61)), warned(days(16)), warned(days(-5), MediaType.TV_SHOW), warned("")))
    }

    @Test
    fun plexBlocksMoviesAndWholeSeasonsButNotMissingEpisodes() {
        fun blocked(type: MediaType, seasons: String = "", episodes: String = "", inPlex: Boolean = true) =
            FormUiState(isInPlexLibrary = inPlex, mediaItem = MediaItem(type = type, seasons = seasons, episodes = episodes)).isPlexBlocked
        // A movie in Plex is blocked; the same movie outside Plex is not. A show is blocked for
        // All Seasons even with episodes named, or for one season with no episodes. Season 2 with
        // episode 4 passes.
        assertEquals(listOf(true, false, true, true, false),
            listOf(blocked(MediaType.MOVIE), blocked(MediaType.MOVIE, inPlex = false), blocked(MediaType.TV_SHOW, "All Seasons", "4"),
                blocked(MediaType.TV_SHOW, "2"), blocked(MediaType.TV_SHOW, "2", "4")))
    }
}
