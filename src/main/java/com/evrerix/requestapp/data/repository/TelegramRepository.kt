/*
 * Declares Telegram bot calls that take the token on every call and return a Result: token and
 * channel tests, text and photo posts, and fetching updates.
 */
package com.evrerix.requestapp.data.repository

import com.evrerix.requestapp.data.remote.telegram.TelegramUpdate

interface TelegramRepository {
    suspend fun testBotToken(token: String): Result<String>

    suspend fun testChannelConnection(token: String, channelId: String): Result<String>

    suspend fun sendTextMessage(token: String, channelId: String, text: String): Result<Unit>

    suspend fun sendPhotoMessage(
        token: String,
        channelId: String,
        photoUrl: String,
        caption: String
    ): Result<Unit>

    suspend fun fetchUpdates(token: String): Result<List<TelegramUpdate>>
}
