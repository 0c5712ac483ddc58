/*
 * Builds each worker with TestListenableWorkerBuilder and calls doWork directly, then checks
 * history rows, the Plex cache and posted notifications. The Telegram test first posts channel
 * messages so the updates worker finds them in the feed. The Plex test gives the worker no server
 * details, so it must find the library by itself.
 */
package com.evrerix.requestapp.data

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.onBackground
import com.evrerix.requestapp.data.local.AppDatabase
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.TelegramStatus
import com.evrerix.requestapp.data.worker.PlexSyncWorker
import com.evrerix.requestapp.data.worker.TelegramUpdatesWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Both workers as WorkManager runs them, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    /**
     * Collects the EXTRA_TEXT of every notification the shadow manager recorded.
     */
    private fun notificationTexts() = shadowOf(TestSupport.app.getSystemService(NotificationManager::class.java)!!)
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }

    @Test
    fun channelPostsMarkPendingRequestsAddedByImdbIdOrTitle() {
        val container = TestSupport.resetState()
        val history = container.historyRepository
        val (dune, harbor, orbit) = onBackground {
            listOf(
                history.saveItem(MediaItem(title = "Dune", year = "2021", imdbId = "tt1160419", telegramStatus = TelegramStatus.PENDING)),
                history.saveItem(MediaItem(title = "Neon Harbor", telegramStatus = TelegramStatus.SENT)),
                history.saveItem(MediaItem(title = "Quiet Orbit", imdbId = "tt9900002", telegramStatus = TelegramStatus.PENDING))
            )
        }
        onBackground {
            val telegram = container.telegramRepository
            val bot = "7000000002:requests-bot-token"
            // The first post carries Dune's IMDb id. The second names Neon Harbor in capitals. The
            // third names Quiet Orbit but with a different IMDb id.
            telegram.sendTextMessage(bot, "@movie_requests", "Dune (2021) tt1160419 is now on the server").getOrThrow()
            telegram.sendTextMessage(bot, "@movie_requests", "NEON HARBOR is now on the server").getOrThrow()
            telegram.sendTextMessage(bot, "@movie_requests", "Quiet Orbit tt9900099 trailer is out").getOrThrow()
        }

        val result = onBackground { TestListenableWorkerBuilder.from(TestSupport.app, TelegramUpdatesWorker::class.java).build().doWork() }

        assertEquals(ListenableWorker.Result.success(), result)
        onBackground {
            assertEquals(TelegramStatus.ADDED, history.getById(dune)!!.telegramStatus)
            // A match by title ignores case and also promotes a SENT row. Quiet Orbit must stay
            // PENDING despite its title appearing in a post.
            assertEquals(TelegramStatus.ADDED, history.getById(harbor)!!.telegramStatus)
            assertEquals(TelegramStatus.PENDING, history.getById(orbit)!!.telegramStatus)
        }
        // Notifications posted in the same millisecond share an id, so the last one may replace others.
        val texts = notificationTexts()
        // The Dune text includes the year saved with it, and Neon Harbor has none.
        val announced = setOf("Dune (2021) is now available on your server.", "Neon Harbor is now available on your server.")
        assertTrue(texts.toString(), texts.isNotEmpty() && announced.containsAll(texts))
    }

    @Test
    fun plexSyncReachesTheLibraryThroughTheEncryptedConfig() {
        val history = TestSupport.resetState().historyRepository
        val heat = onBackground { history.saveItem(MediaItem(title = "Heat", year = "1995", telegramStatus = TelegramStatus.PENDING)) }

        // Nothing is passed to the worker, so any server URL and token it uses come from its own
        // lookup.
        val result = onBackground { TestListenableWorkerBuilder.from(TestSupport.app, PlexSyncWorker::class.java).build().doWork() }

        assertEquals(ListenableWorker.Result.success(), result)
        val library = onBackground { AppDatabase.getDatabase(TestSupport.app).plexLibraryDao().getAllPlexLibraryList() }
        // The library the worker reaches holds seven items. Dune appears in two sections as 1080p
        // and 4K, and the pending Heat 1995 row is marked ADDED.
        assertEquals(7, library.size)
        assertEquals(setOf("1080p", "4K"), library.filter { it.title == "Dune" }.map { it.resolution }.toSet())
        assertEquals(TelegramStatus.ADDED, onBackground { history.getById(heat)!!.telegramStatus })
    }
}
