package com.evrerix.requestapp

import android.content.Context
import com.evrerix.requestapp.data.local.AppDatabase
import com.evrerix.requestapp.data.local.SettingsDataStore
import com.evrerix.requestapp.data.remote.plex.PlexApiService
import com.evrerix.requestapp.data.remote.telegram.TelegramApiService
import com.evrerix.requestapp.data.remote.tmdb.TmdbApiService
import com.evrerix.requestapp.data.repository.HistoryRepository
import com.evrerix.requestapp.data.repository.HistoryRepositoryImpl
import com.evrerix.requestapp.data.repository.MediaRepository
import com.evrerix.requestapp.data.repository.MediaRepositoryImpl
import com.evrerix.requestapp.data.repository.PlexRepository
import com.evrerix.requestapp.data.repository.PlexRepositoryImpl
import com.evrerix.requestapp.data.repository.TelegramRepository
import com.evrerix.requestapp.data.repository.TelegramRepositoryImpl
import com.evrerix.requestapp.data.repository.WatchlistRepository
import com.evrerix.requestapp.data.repository.WatchlistRepositoryImpl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the database, the settings store, the Retrofit services and the repositories once, for
 * every screen and worker to share.
 */
class AppContainer(context: Context) {

    private val database = AppDatabase.getDatabase(context)
    private val httpClient = OkHttpClient.Builder().build()

    private fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val settingsDataStore = SettingsDataStore(context.applicationContext)

    val plexRepository: PlexRepository = PlexRepositoryImpl(
        context.applicationContext,
        // Every Plex call passes its full URL on the configured server, so the base is never used.
        retrofit("http://localhost/").create(PlexApiService::class.java),
        database.plexLibraryDao(),
        database.movieDao()
    )

    val historyRepository: HistoryRepository = HistoryRepositoryImpl(database.movieDao())

    val mediaRepository: MediaRepository =
        MediaRepositoryImpl(retrofit("https://api.themoviedb.org/3/").create(TmdbApiService::class.java))

    val telegramRepository: TelegramRepository =
        TelegramRepositoryImpl(retrofit("https://api.telegram.org/").create(TelegramApiService::class.java))

    val watchlistRepository: WatchlistRepository = WatchlistRepositoryImpl(database.watchlistDao())
}
