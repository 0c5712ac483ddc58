/*
 * Drives HistoryRepository taken from a freshly reset TestSupport container. The tests cover local
 * save, update, status and delete calls, counting a user's requests inside a time window, and
 * syncing with the central history API. remoteTitles reads that API directly over HTTP, so a test
 * can compare the server's list with what the repository did locally. Each test body runs through
 * onBackground.
 */
package com.evrerix.requestapp.data

import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.HISTORY_API
import com.evrerix.requestapp.TestSupport.onBackground
import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.MediaType
import com.evrerix.requestapp.data.model.TelegramStatus
import com.evrerix.requestapp.data.repository.HistoryRepository
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryRepositoryTest {
    private lateinit var history: HistoryRepository

    @Before
    fun setUp() {
        // Each test takes the repository from a new resetState container. The emptiness check at
        // the end of the first test relies on starting without rows.
        history = TestSupport.resetState().historyRepository
    }

    /**
     * Fetches HISTORY_API, reads its "history" array and returns the title of each entry in server
     * order.
     */
    private fun remoteTitles(): List<String> {
        val array = JSONObject(TestSupport.httpGet(HISTORY_API)).getJSONArray("history")
        return (0 until array.length()).map { array.getJSONObject(it).getString("title") }
    }

    @Test
    fun savedItemIsUpdatedMarkedAndDeleted() = onBackground {
        // saveItem returns the row id, and getById, updateStatus and deleteById all take that id.
        val id = history.saveItem(MediaItem(title = "Heat", year = "1995", telegramStatus = TelegramStatus.SENT))
        assertEquals("Heat", history.getById(id)!!.title)
        assertEquals(listOf("Heat"), history.getAllHistory().first().map { it.title })

        // updateItem is passed a copy that keeps the same id, so the row is replaced rather than
        // added. updateStatus then changes only the status, and both changes must survive
        // together.
        history.updateItem(history.getById(id)!!.copy(title = "Heat (Director's Cut)"))
        history.updateStatus(id, TelegramStatus.ADDED)
        val updated = history.getById(id)!!
        assertEquals("Heat (Director's Cut)", updated.title)
        assertEquals(TelegramStatus.ADDED, updated.telegramStatus)

        history.deleteById(id)
        assertNull(history.getById(id))
        val other = history.saveItem(MediaItem(title = "Arrival"))
        // deleteItem takes the whole entity rather than an id. After both deletes the flow's next
        // emission must be empty.
        history.deleteItem(history.getById(other)!!)
        assertTrue(history.getAllHistory().first().isEmpty())
    }

    @Test
    fun countsOnlyTheUsersRequestsInsideTheWindow() = onBackground {
        val now = System.currentTimeMillis()
        history.saveItem(MediaItem(title = "A", requestedByUsername = "@ann", dateAdded = now - 1_000))
        history.saveItem(MediaItem(title = "B", requestedByUsername = "@ann", dateAdded = now - 50_000))
        history.saveItem(MediaItem(title = "C", requestedByUsername = "@bob", dateAdded = now))
        // The window's lower bound is inclusive. With a bound of now - 10,000, only A (now -
        // 1,000) counts. With a bound of now - 50,000, B sits exactly on the bound and also
        // counts, giving 2. Bob's row never counts for Ann.
        assertEquals(1, history.countRequestsByMinTimestamp("@ann", now - 10_000))
        assertEquals(2, history.countRequestsByMinTimestamp("@ann", now - 50_000))
        assertEquals(0, history.countRequestsByMinTimestamp("@carl", 0))
    }

    @Test
    fun centralSyncPurgesThenInsertsOnlyUnknownIds() = onBackground {
        // Eight days in milliseconds, old enough that the sync purges the SENT row of that age but
        // keeps the PENDING one.
        val eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000
        val oldSent = history.saveItem(MediaItem(title = "Old Sent", dateAdded = eightDaysAgo, telegramStatus = TelegramStatus.SENT))
        val oldPending = history.saveItem(MediaItem(title = "Old Pending", dateAdded = eightDaysAgo, telegramStatus = TelegramStatus.PENDING))
        // This row is new, yet the sync must remove it because of its TEST- title.
        val testItem = history.saveItem(MediaItem(title = "TEST-probe"))
        val local = history.saveItem(MediaItem(title = "Local Title"))
        // The server row shares the local row's id but has another title. Because only unknown ids
        // are inserted, the local title must win.
        TestSupport.httpSend("POST", HISTORY_API, JSONObject().put("id", local).put("title", "Server Title"))
        // A new id whose fields must map across: "tv" becomes TV_SHOW, "PENDING" becomes the
        // PENDING status, and "user" becomes requestedByUsername.
        TestSupport.httpSend("POST", HISTORY_API, JSONObject().put("id", 777001).put("title", "Shōgun").put("type", "tv").put("user", "@dan").put("status", "PENDING"))

        // The server still lists the rows this sync purges
        history.fetchAndSyncCentralHistory()

        val items = history.getAllHistory().first()
        val titles = items.map { it.title }
        assertNull(history.getById(oldSent))
        assertNull(history.getById(testItem))
        assertEquals("Old Pending", history.getById(oldPending)!!.title)
        assertEquals("Local Title", history.getById(local)!!.title)
        // Arrival and Severance come from the server's own data alongside the posted Shōgun row.
        // Any entry containing "Need for Speed" must not reach the local list.
        assertTrue(titles.containsAll(listOf("Arrival", "Severance", "Shōgun")))
        assertFalse(titles.any { it.contains("Need for Speed", ignoreCase = true) })
        val show = items.single { it.title == "Shōgun" }
        assertEquals(MediaType.TV_SHOW, show.type)
        assertEquals(TelegramStatus.PENDING, show.telegramStatus)
        assertEquals("@dan", show.requestedByUsername)
        assertEquals(TelegramStatus.ADDED, items.single { it.title == "Severance" }.telegramStatus)
    }

    @Test
    fun savesAndDeletesReachTheCentralHistory() = onBackground {
        // saveItem posts the row to the central history, and deleteById removes it there too, so
        // the server's titles follow both calls.
        val id = history.saveItem(MediaItem(title = "Neon Harbor", requestedByUsername = "@eve"))
        assertTrue("Neon Harbor" in remoteTitles())
        history.deleteById(id)
        assertFalse("Neon Harbor" in remoteTitles())
    }
}
