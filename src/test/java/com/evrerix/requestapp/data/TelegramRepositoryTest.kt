/*
 * Calls TelegramRepository through api.telegram.org URLs that TestSupport answers, then reads the
 * bot's getUpdates feed to see what reached the channel. It checks how bot and channel tests
 * report names or the API's error description. It also checks how text and photo posts arrive,
 * including the caption limit and what happens when the image cannot be fetched.
 */
package com.evrerix.requestapp.data

import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.onBackground
import com.evrerix.requestapp.data.repository.TelegramRepository
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Through the Telegram stand-in (stubs/telegram.js), with the bots and channels of its data file. */
@RunWith(RobolectricTestRunner::class)
class TelegramRepositoryTest {
    /**
     * The same bot both posts and reads the updates, so lastPost sees what it sent.
     */
    private val bot = "7000000002:requests-bot-token"
    private lateinit var telegram: TelegramRepository

    @Before
    fun setUp() {
        // State is not reset here, since the assertions only read the latest post.
        telegram = TestSupport.app.container.telegramRepository
    }

    /**
     * Returns the channel_post of the last entry in getUpdates, the most recent message sent.
     */
    private fun lastPost(): JSONObject {
        val updates = JSONObject(TestSupport.httpGet("https://api.telegram.org/bot$bot/getUpdates")).getJSONArray("result")
        return updates.getJSONObject(updates.length() - 1).getJSONObject("channel_post")
    }

    @Test
    fun botAndChannelChecksReportNamesOrTelegramsError() = onBackground {
        // The padded token still works, so the repository trims it. A wrong token's failure
        // message is the API's description, "Unauthorized".
        assertEquals("Bot connected: @request_poster_bot", telegram.testBotToken(" $bot ").getOrThrow())
        assertEquals("Bot connected: @Nameless", telegram.testBotToken("7000000003:nameless-bot-token").getOrThrow())
        assertEquals("Unauthorized", telegram.testBotToken("1:unknown").exceptionOrNull()!!.message)

        // A channel can be given as an @username, a -100 id or a plain numeric id. A username
        // without "@" is not found.
        assertEquals("Channel connected: Movie Requests", telegram.testChannelConnection(bot, "@movie_requests").getOrThrow())
        assertEquals("Channel connected: Private Requests", telegram.testChannelConnection(bot, "-1001000000002").getOrThrow())
        assertEquals("Channel connected: Request Desk", telegram.testChannelConnection(bot, "5000000001").getOrThrow())
        assertEquals("Bad Request: chat not found", telegram.testChannelConnection(bot, "movie_requests").exceptionOrNull()!!.message)
    }

    @Test
    fun textAndPhotosArePostedToTheChannel() = onBackground {
        telegram.sendTextMessage(bot, "@movie_requests", "Heat (1995) requested").getOrThrow()
        assertEquals("Heat (1995) requested", lastPost().getString("text"))
        assertTrue(telegram.fetchUpdates(bot).getOrThrow().any { it.channelPost?.text == "Heat (1995) requested" })

        // An 1,100-character caption is cut to 1,024. A photo id starting with "upload-" shows the
        // image was fetched and uploaded rather than sent by URL.
        telegram.sendPhotoMessage(bot, "@movie_requests", "https://image.tmdb.org/t/p/w500/dune.jpg", "x".repeat(1100)).getOrThrow()
        val upload = lastPost()
        assertTrue(upload.getJSONArray("photo").getJSONObject(0).getString("file_id").startsWith("upload-"))
        assertEquals(1024, upload.getString("caption").length)

        val unreachable = "https://posters.invalid/dune.jpg"
        // When the image cannot be fetched, the URL itself is sent as the photo instead of
        // failing.
        telegram.sendPhotoMessage(bot, "@movie_requests", unreachable, "Dune").getOrThrow()
        assertEquals(unreachable, lastPost().getJSONArray("photo").getJSONObject(0).getString("file_id"))

        // Empty text is not rejected locally: the API's error comes back as the failure message.
        assertEquals("Bad Request: message text is empty", telegram.sendTextMessage(bot, "@movie_requests", "").exceptionOrNull()!!.message)
    }
}
