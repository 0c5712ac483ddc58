package com.evrerix.requestapp

import android.app.Application
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.evrerix.requestapp.data.worker.PlexSyncWorker
import com.evrerix.requestapp.data.worker.TelegramUpdatesWorker
import java.util.concurrent.TimeUnit

class RequestApplication : Application(), Configuration.Provider {

    lateinit var container: AppContainer
        private set

    // Without a merged manifest there is no WorkManager startup provider; this initialises it on
    // first use.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        scheduleBackgroundWork()
    }

    /**
     * Both workers repeat while the network is up. Each first runs one period after scheduling:
     * the Home screen already syncs the library when it opens.
     */
    private fun scheduleBackgroundWork() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val plexSync = PeriodicWorkRequest.Builder(PlexSyncWorker::class.java, 6, TimeUnit.HOURS)
            .setConstraints(constraints)
            .setInitialDelay(6, TimeUnit.HOURS)
            .build()
        val telegramUpdates = PeriodicWorkRequest.Builder(TelegramUpdatesWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setInitialDelay(15, TimeUnit.MINUTES)
            .build()
        val workManager = WorkManager.getInstance(this)
        workManager.enqueueUniquePeriodicWork(PLEX_SYNC_WORK, ExistingPeriodicWorkPolicy.KEEP, plexSync)
        workManager.enqueueUniquePeriodicWork(TELEGRAM_UPDATES_WORK, ExistingPeriodicWorkPolicy.KEEP, telegramUpdates)
    }

    companion object {
        const val PLEX_SYNC_WORK = "plex_library_sync"
        const val TELEGRAM_UPDATES_WORK = "telegram_channel_updates"
    }
}
