/*
 * Wraps Telegram Bot API calls so that each operation returns a Result instead of throwing. Every
 * public method trims the token, builds a full method URL with the token in its path, and calls
 * the injected TelegramApiService. An ok response becomes a success, and anything else becomes a
 * failure carrying the API's description or a fixed message. Thrown exceptions are caught and
 * turned into failures by parseErrorMessage, which reads the description from an HTTP error body
 * when it can. Calls that target a channel pass the id through formatChannelId first, and
 * sendPhotoMessage tries to download the image itself before falling back to sending the URL.
 */
package com.evrerix.requestapp.data.repository

import com.google.gson.JsonParser
import com.evrerix.requestapp.data.remote.telegram.TelegramApiService
import com.evrerix.requestapp.data.remote.telegram.TelegramUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

class TelegramRepositoryImpl(
    private val telegramApiService: TelegramApiService
) : TelegramRepository {

    /**
     * A client separate from the Retrofit service, used only by downloadImageBytes to fetch image
     * bytes.
     */
    private val httpClient = OkHttpClient.Builder().build()

    override suspend fun testBotToken(token: String): Result<String> {
        return try {
            // Trimming keeps pasted whitespace or newlines out of the URL path, where they would
            // produce a wrong endpoint.
            val cleanToken = token.trim()
            val url = "https://api.telegram.org/bot$cleanToken/getMe"
            
            val response = telegramApiService.getMe(url)
            if (response.ok && response.result != null) {
                // Prefers the username and falls back to firstName, so a bot with no username but
                // first name "Alpha" yields "Bot connected: @Alpha".
                val botName = response.result.username ?: response.result.firstName
                Result.success("Bot connected: @$botName")
            } else {
                Result.failure(Exception(response.description ?: "Invalid bot token"))
            }
        } catch (e: Exception) {
            Result.failure(Exception(parseErrorMessage(e)))
        }
    }

    override suspend fun testChannelConnection(token: String, channelId: String): Result<String> {
        return try {
            val cleanToken = token.trim()
            val formattedChannelId = formatChannelId(channelId)
            
            val url = "https://api.telegram.org/bot$cleanToken/getChat"
            val response = telegramApiService.getChat(url, formattedChannelId)
            
            if (response.ok && response.result != null) {
                // Without a title, the formatted id itself is shown as the channel name.
                val channelName = response.result.title ?: formattedChannelId
                Result.success("Channel connected: $channelName")
            } else {
                Result.failure(Exception(response.description ?: "Cannot access channel. Ensure bot is an admin in the channel."))
            }
        } catch (e: Exception) {
            Result.failure(Exception(parseErrorMessage(e)))
        }
    }

    override suspend fun sendTextMessage(token: String, channelId: String, text: String): Result<Unit> {
        return try {
            val cleanToken = token.trim()
            val formattedChannelId = formatChannelId(channelId)
            
            val url = "https://api.telegram.org/bot$cleanToken/sendMessage"
            val response = telegramApiService.sendMessage(url, formattedChannelId, text)
            
            // Unlike the getMe and getChat checks, only the ok flag is tested because no result
            // payload is used.
            if (response.ok) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.description ?: "Failed to send message to Telegram"))
            }
        } catch (e: Exception) {
            Result.failure(Exception(parseErrorMessage(e)))
        }
    }

    override suspend fun sendPhotoMessage(token: String, channelId: String, photoUrl: String, caption: String): Result<Unit> {
        return try {
            val cleanToken = token.trim()
            val formattedChannelId = formatChannelId(channelId)
            
            val url = "https://api.telegram.org/bot$cleanToken/sendPhoto"
            
            val imageBytes = downloadImageBytes(photoUrl)
            // A null or zero-length download both fall through to the URL branch, so a failed
            // fetch never stops the send.
            val response = if (imageBytes != null && imageBytes.isNotEmpty()) {
                // Multipart upload of binary bytes
                val chatIdBody = formattedChannelId.toRequestBody("text/plain".toMediaTypeOrNull())
                // Caption is cut to its first 1024 characters, so a 1500-character caption loses
                // its last 476; the URL branch applies the same cut.
                val captionBody = caption.take(1024).toRequestBody("text/plain".toMediaTypeOrNull())
                val photoBody = imageBytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
                val photoPart = MultipartBody.Part.createFormData("photo", "poster.jpg", photoBody)
                
                telegramApiService.sendPhotoMultipart(url, chatIdBody, photoPart, captionBody)
            } else {
                // Fallback standard photo url push
                telegramApiService.sendPhotoUrl(url, formattedChannelId, photoUrl, caption.take(1024))
            }
            
            if (response.ok) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(response.description ?: "Failed to send photo to Telegram"))
            }
        } catch (e: Exception) {
            Result.failure(Exception(parseErrorMessage(e)))
        }
    }

    override suspend fun fetchUpdates(token: String): Result<List<TelegramUpdate>> {
        return try {
            val cleanToken = token.trim()
            val url = "https://api.telegram.org/bot$cleanToken/getUpdates"
            
            val response = telegramApiService.getUpdates(url)
            // Any ok response with a result list is returned as is, including an empty list when
            // there are no pending updates.
            if (response.ok && response.result != null) {
                Result.success(response.result)
            } else {
                Result.failure(Exception(response.description ?: "Failed to fetch channel updates"))
            }
        } catch (e: Exception) {
            Result.failure(Exception(parseErrorMessage(e)))
        }
    }

    /**
     * Runs the blocking execute() on the IO dispatcher. It returns null on a non-2xx status or on
     * any exception, which the caller treats as "use the URL instead".
     */
    private suspend fun downloadImageBytes(urlStr: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val request = okhttp3.Request.Builder()
                .url(urlStr)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko)")
                .build()
            
            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                // bytes() reads the whole body into memory and closes it, so only the unsuccessful
                // path needs the explicit close below.
                return@withContext response.body?.bytes()
            }
            response.close()
            null
        } catch (e: Exception) {
            null
        }
    }

    private fun parseErrorMessage(e: Exception): String {
        // Only Retrofit HTTP errors carry a JSON body from the API. For those, the "description"
        // field is returned when present, and a body that is not JSON, lacks the field or cannot
        // be read drops to the generic message.
        if (e is HttpException) {
            try {
                val errorBody = e.response()?.errorBody()?.string()
                if (!errorBody.isNullOrBlank()) {
                    val jsonObject = JsonParser.parseString(errorBody).asJsonObject
                    if (jsonObject.has("description")) {
                        return jsonObject.get("description").asString
                    }
                }
            } catch (ignored: Exception) {
            }
        }
        // Network and other exceptions use their own localized message, with a fixed text when
        // that is null.
        return e.localizedMessage ?: "Telegram API network error"
    }

    private fun formatChannelId(channelId: String): String {
        val clean = channelId.trim()
        return when {
            clean.startsWith("@") -> clean
            clean.startsWith("-") -> clean // Assuming it is a numeric negative chat ID
            clean.toLongOrNull() != null -> clean // A positive numeric chat ID, such as a user's
            else -> clean // Assume it is a public channel string without @
        }
    }
}
