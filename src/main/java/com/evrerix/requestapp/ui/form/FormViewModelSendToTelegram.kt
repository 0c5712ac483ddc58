/*
 * Sends the form's media item to a Telegram channel, either as a poster photo with caption or as
 * plain text, then records the outcome in history and updates the UI state. The repository call
 * returns a Result, and its success or failure decides the saved status and the message shown.
 * Only success replaces the form's item with an empty MediaItem.
 */
package com.evrerix.requestapp.ui.form

import com.evrerix.requestapp.data.model.MediaItem
import com.evrerix.requestapp.data.model.TelegramStatus
import kotlinx.coroutines.flow.update

/**
 * Reads the passed state snapshot, so edits made to the form during the send are ignored; both
 * outcomes clear isSendingToTelegram.
 */
internal suspend fun FormViewModel.sendToTelegram(state: FormUiState) {
        val token = state.appSettings.telegramBotToken
        val channel = state.appSettings.telegramChannelId
        
        // The photo path needs both the user's choice and a non-blank poster URL, so
        // sendWithPoster with a blank URL still sends text.
        val result = if (state.sendWithPoster && state.mediaItem.posterUrl.isNotBlank()) {
            telegramRepository.sendPhotoMessage(
                token = token,
                channelId = channel,
                photoUrl = state.mediaItem.posterUrl,
                caption = state.mediaItem.telegramPostText
            )
        } else {
            telegramRepository.sendTextMessage(
                token = token,
                channelId = channel,
                text = state.mediaItem.telegramPostText
            )
        }

        if (result.isSuccess) {
            val finalItem = state.mediaItem.copy(
                telegramStatus = TelegramStatus.SENT,
                dateAdded = System.currentTimeMillis()
            )
            // The item is saved to history before the form is cleared, so the sent request is kept
            // even though the form is emptied.
            historyRepository.saveItem(finalItem)
            
            // Reset the form to an empty item after a successful send
            _uiState.update {
                it.copy(
                    mediaItem = MediaItem(),
                    isSendingToTelegram = false,
                    sendSuccessMessage = "Request sent to Telegram channel successfully!"
                )
            }
        } else {
            val error = result.exceptionOrNull()
            val failedItem = state.mediaItem.copy(
                telegramStatus = TelegramStatus.FAILED,
                dateAdded = System.currentTimeMillis()
            )
            // Failed attempts are also kept in history, marked FAILED with the time of the
            // attempt.
            historyRepository.saveItem(failedItem)

            // mediaItem is left unchanged here, so the user's entries stay in the form after a
            // failure.
            _uiState.update {
                it.copy(
                    isSendingToTelegram = false,
                    sendErrorMessage = "Failed to send: ${error?.localizedMessage}"
                )
            }
        }
    }
