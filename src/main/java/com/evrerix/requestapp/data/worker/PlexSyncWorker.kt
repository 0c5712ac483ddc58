/*
 * Runs as a WorkManager job that fetches an encrypted remote Plex configuration and then asks the
 * app container's Plex repository to sync the full library with the decrypted server URL and
 * token. Failures while fetching or syncing return retry, so WorkManager schedules another
 * attempt. A missing RequestApplication instance, or any thrown exception, ends the run as
 * failure.
 */
package com.evrerix.requestapp.data.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evrerix.requestapp.RequestApplication
import com.evrerix.requestapp.data.model.AppSettings
import com.evrerix.requestapp.data.remote.config.EncryptedConfigFetcher

class PlexSyncWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val app = appContext.applicationContext as? RequestApplication
                ?: return Result.failure()
            val container = app.container
            
            // Acquire settings to get remote URL
            val defaultSettings = AppSettings()
            // A freshly built AppSettings supplies this URL, so the value is always the class's
            // default.
            val configUrl = defaultSettings.plexConfigUrl
            
            // Fetch and decrypt Plex credentials from the remote configuration
            val configResult = EncryptedConfigFetcher.fetchAndDecryptPlexConfig(configUrl)
            val plexConfig = configResult.getOrNull() ?: return Result.retry()
            val serverUrl = plexConfig.serverUrl
            val token = plexConfig.token
            
            // Blank credentials leave nothing to sync, so the job reports success and does not
            // start a retry loop.
            if (serverUrl.isNotBlank() && token.isNotBlank()) {
                val syncResult = container.plexRepository.syncFullPlexLibrary(serverUrl, token)
                if (syncResult.isSuccess) {
                    Result.success()
                } else {
                    Result.retry()
                }
            } else {
                Result.success()
            }
        } catch (e: Exception) {
            Result.failure()
        }
    }
}
