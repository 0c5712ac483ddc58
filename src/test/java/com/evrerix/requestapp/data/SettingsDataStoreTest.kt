/*
 * Checks that SettingsDataStore starts with its default Telegram template, and that each update
 * call writes a field that settingsFlow then emits, with the username trimmed and the counter
 * reset stamped with the current time.
 */
package com.evrerix.requestapp.data

import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.onBackground
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsDataStoreTest {
    @Test
    fun everyStoredValueComesBack() = onBackground {
        val store = TestSupport.resetState().settingsDataStore
        // Read before any write, so it shows the default template.
        assertEquals("Name - {FORMATTED_NAME}\n{SEASON_LINE}{IMDB_ID}\nIMDB - {IMDB_URL}", store.settingsFlow.first().telegramTemplate)

        store.updateSettings("token", "@channel", "key", "{TITLE}")
        // Surrounding spaces are stored trimmed, as "@alice".
        store.updateUsername("  @alice ")
        store.updateSyncCache(1234L, 56)
        store.updateLastSeenVersionCode(75)
        store.updateAppTheme("oled")
        store.updateNotificationChime("none")
        store.resetRequestCounterTimestamp()

        val settings = store.settingsFlow.first()
        assertEquals(listOf("token", "@channel", "key", "{TITLE}", "@alice"),
            listOf(settings.telegramBotToken, settings.telegramChannelId, settings.tmdbApiKey, settings.telegramTemplate, settings.requestedByUsername))
        assertEquals(1234L, settings.lastPlexSyncTimestamp)
        assertEquals(56, settings.cachedPlexItemCount)
        assertEquals(75, settings.lastSeenVersionCode)
        assertEquals("oled" to "none", settings.appTheme to settings.notificationChime)
        // resetRequestCounterTimestamp stores the current time, checked here to within a minute.
        assertTrue(System.currentTimeMillis() - settings.lastCounterResetTimestamp < 60_000)
    }
}
