package com.evrerix.requestapp.data.remote.telegram

import com.google.gson.annotations.SerializedName

/**
 * Every Bot API answer: ok, then result on success or description on failure.
 */
data class TelegramResponse<T>(
    val ok: Boolean = false,
    val result: T? = null,
    val description: String? = null
)

data class TelegramUpdate(
    @SerializedName("update_id") val updateId: Long = 0,
    val message: TelegramMessage? = null,
    @SerializedName("channel_post") val channelPost: TelegramMessage? = null
)

data class TelegramMessage(
    @SerializedName("message_id") val messageId: Long = 0,
    val text: String? = null,
    val caption: String? = null
)

data class TelegramUser(
    val id: Long = 0,
    @SerializedName("first_name") val firstName: String = "",
    val username: String? = null
)

data class TelegramChat(
    val id: Long = 0,
    val title: String? = null
)
