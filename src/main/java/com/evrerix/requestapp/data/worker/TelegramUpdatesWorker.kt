/*
 * Polls a Telegram bot for updates in a WorkManager job and marks requested titles in the app's
 * history as ADDED when a post mentions them, posting a high-priority notification for each one.
 * doWork fetches the updates first, then takes a snapshot of the history, then compares each post
 * with every pending entry. The comparison uses the IMDb id or, failing that, the title.
 * sendNotification registers the channel before every notify, so it also works on the first call.
 * A failed fetch yields retry and a thrown exception yields failure.
 */
package com.evrerix.requestapp.data.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.evrerix.requestapp.R
import com.evrerix.requestapp.RequestApplication
import com.evrerix.requestapp.data.model.TelegramStatus
import kotlinx.coroutines.flow.first

class TelegramUpdatesWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val app = appContext.applicationContext as? RequestApplication
                ?: return Result.failure()
            val container = app.container
            
            // Telegram bot token and channel ID
            val botToken = "YOUR_TELEGRAM_BOT_TOKEN"
            val channelId = "YOUR_TELEGRAM_CHANNEL_ID"
            
            if (botToken.isBlank() || channelId.isBlank()) {
                return Result.success()
            }
            
            // 1. Poll for the latest Telegram channel updates
            val updatesResult = container.telegramRepository.fetchUpdates(botToken)
            if (updatesResult.isFailure) {
                return Result.retry()
            }
            val updates = updatesResult.getOrNull() ?: emptyList()
            
            // 2. Read all history entries and keep those not yet marked as ADDED
            val allHistory = container.historyRepository.getAllHistory().first()
            val pendingItems = allHistory.filter { it.telegramStatus != TelegramStatus.ADDED }
            val markedIds = mutableSetOf<Long>()
            if (pendingItems.isEmpty()) {
                return Result.success()
            }
            
            // 3. For each update, match with pending requests by checking IMDb ID or title
            for (update in updates) {
                // Updates carrying neither channelPost nor message are skipped.
                val post = update.channelPost ?: update.message ?: continue
                val text = post.text ?: post.caption ?: ""
                val textLower = text.lowercase()
                if (textLower.isBlank()) continue
                
                // Only the first tt-prefixed run of digits in a post counts. For example, a post
                // mentioning tt123 and then tt456 can match only the entry whose id is tt123.
                val ttMatch = Regex("tt\\d+").find(textLower)
                val telegramId = ttMatch?.value ?: ""
                
                for (item in pendingItems) {
                    val itemImdb = item.imdbId.trim().lowercase()
                    val itemTitle = item.title.trim().lowercase()
                    
                    // The IMDb comparison decides whenever both sides have an id, and the title is
                    // not tried in that case. For example, an entry with id tt123 titled dune does
                    // not match a post that has tt456 and contains dune. Titles match as lowercase
                    // substrings anywhere in the post text.
                    val hasMatch = if (itemImdb.isNotBlank() && telegramId.isNotBlank()) {
                        itemImdb == telegramId
                    } else if (itemTitle.isNotBlank()) {
                        textLower.contains(itemTitle)
                    } else false
                    
                    // An item marked in an earlier update of this run is not notified again.
                    if (hasMatch && markedIds.add(item.id)) {
                        // Mark as ADDED in history and fire notification
                        container.historyRepository.updateStatus(item.id, TelegramStatus.ADDED)
                        sendNotification(
                            context = appContext,
                            title = "🎬 Title Added to Server!",
                            message = "${item.getFormattedName()} is now available on your server."
                        )
                    }
                }
            }
            
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
    
    private fun sendNotification(context: Context, title: String, message: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val soundUri = Uri.parse("android.resource://${context.packageName}/${R.raw.plex_chime}")
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
            
        val channelId = "evrerix_updates_channel_v2"
        
        // Ensure channel exists with custom high-priority sound
        val channel = NotificationChannel(
            channelId,
            "EvreRix Server Updates",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications when requested titles are added to your server"
            setSound(soundUri, audioAttributes)
        }
        // Creating a channel that already exists keeps its existing sound and importance, so
        // changes to these settings only take effect under a new channel id.
        notificationManager.createNotificationChannel(channel)
        
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_app_logo)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(soundUri)
            .setAutoCancel(true)
            .build()
            
        try {
            // The id is the current time modulo 10000, so it ranges from 0 to 9999. When two
            // notifications get the same remainder, the later one replaces the earlier one.
            notificationManager.notify((System.currentTimeMillis() % 10000L).toInt(), notification)
        } catch (e: SecurityException) {
            // Notification permission may not be granted on Android 13+
        }
    }
}
