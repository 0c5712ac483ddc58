package com.evrerix.requestapp.data.remote.telegram

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Telegram Bot API. Each call takes its full https://api.telegram.org/bot<token>/<method> URL.
 */
interface TelegramApiService {
    @GET
    suspend fun getMe(@Url url: String): TelegramResponse<TelegramUser>

    @GET
    suspend fun getChat(@Url url: String, @Query("chat_id") chatId: String): TelegramResponse<TelegramChat>

    @FormUrlEncoded
    @POST
    suspend fun sendMessage(
        @Url url: String,
        @Field("chat_id") chatId: String,
        @Field("text") text: String
    ): TelegramResponse<TelegramMessage>

    @Multipart
    @POST
    suspend fun sendPhotoMultipart(
        @Url url: String,
        @Part("chat_id") chatId: RequestBody,
        @Part photo: MultipartBody.Part,
        @Part("caption") caption: RequestBody
    ): TelegramResponse<TelegramMessage>

    @FormUrlEncoded
    @POST
    suspend fun sendPhotoUrl(
        @Url url: String,
        @Field("chat_id") chatId: String,
        @Field("photo") photoUrl: String,
        @Field("caption") caption: String
    ): TelegramResponse<TelegramMessage>

    @GET
    suspend fun getUpdates(@Url url: String): TelegramResponse<List<TelegramUpdate>>
}
