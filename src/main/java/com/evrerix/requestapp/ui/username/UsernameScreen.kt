/*
 * Asks for the username on first start, checks it on the spot and, once it passes, writes it
 * through SettingsDataStore before moving to Home. The name and the error text live in local
 * Compose state. onContinue is the one path to saving, shared by the button's click and its
 * dpadFocusable handler.
 */
package com.evrerix.requestapp.ui.username

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evrerix.requestapp.data.local.SettingsDataStore
import com.evrerix.requestapp.ui.components.dpadFocusable
import com.evrerix.requestapp.ui.form.hasVipMark
import kotlinx.coroutines.launch

/**
 * First start: the name every request is posted under. A blank name is refused, and so is one
 * that carries a VIP mark, which only the PIN-guarded change on Home may give.
 */
@Composable
fun UsernameScreen(
    settingsDataStore: SettingsDataStore,
    onNavigateToHome: () -> Unit
) {
    // rememberSaveable keeps the typed name across activity recreation. The error below uses plain
    // remember and is lost then.
    var username by rememberSaveable { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The checks run in order. A blank name is refused first, so an all-space entry gets the blank
    // message, not the reserved one.
    val onContinue = {
        if (username.isBlank()) {
            errorMessage = "Please enter a username to continue."
        } else if (hasVipMark(username)) {
            errorMessage = "That username is reserved. Please choose another."
        } else {
            // Navigation waits inside the coroutine until updateUsername returns, so Home opens
            // only after the write. The name is stored as typed, without trimming: " @neo" keeps
            // its leading space.
            scope.launch {
                settingsDataStore.updateUsername(username)
                onNavigateToHome()
            }
        }
    }

    // spacedBy with CenterVertically puts 16 dp between children and centres the whole group
    // vertically, while imePadding lifts it clear of the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp)
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Welcome!", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text("Choose the username your requests are posted under.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Any edit clears the error, so a refusal shows only until the user changes the text.
        OutlinedTextField(
            value = username,
            onValueChange = {
                username = it
                errorMessage = null
            },
            label = { Text("Username") },
            placeholder = { Text("e.g. @JohnDoe") },
            isError = errorMessage != null,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The same onContinue runs from a click and from dpadFocusable's onClick, so both paths
        // apply the same checks.
        Button(
            onClick = { onContinue() },
            modifier = Modifier
                .fillMaxWidth()
                .dpadFocusable(onClick = { onContinue() })
        ) { Text("Continue", fontWeight = FontWeight.Bold) }
    }
}
