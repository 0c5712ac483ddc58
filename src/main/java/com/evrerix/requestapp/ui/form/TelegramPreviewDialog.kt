package com.evrerix.requestapp.ui.form

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The post as the channel will show it, with Send, Edit (back to the form) and Cancel.
 */
@Composable
fun TelegramPreviewDialog(
    text: String,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onSend: () -> Unit,
    onEditRetry: () -> Unit
) {
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        title = { Text("Telegram Preview") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(text, style = MaterialTheme.typography.bodyLarge)
                if (isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            Button(onClick = onSend, enabled = !isLoading && text.isNotBlank()) { Text(if (isLoading) "Sending..." else "Send") }
        },
        dismissButton = {
            TextButton(onClick = onEditRetry, enabled = !isLoading) { Text("Edit") }
            TextButton(onClick = onDismiss, enabled = !isLoading) { Text("Cancel") }
        }
    )
}
