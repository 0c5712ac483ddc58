/*
 * Draws the settings form from SettingsViewModel's uiState and sends every edit, test, reset, save
 * and dismiss straight back to the view model, keeping no state of its own. Each text field is
 * controlled: it shows only what the latest state holds, so a keystroke appears once the view
 * model's onXChange callback has put it into uiState. The bot and channel fields each get a
 * TestRow that reads the matching isTesting flag and result pair. The saved banner follows a state
 * flag that the screen never clears itself; its OK button asks the view model to.
 */
package com.evrerix.requestapp.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The placeholders FormViewModel fills in a post template. */
private const val TEMPLATE_PLACEHOLDERS = "{USER_NAME} {FORMATTED_NAME} {TITLE} {YEAR} {IMDB_RATING} {IMDB_ID} {IMDB_URL} " +
    "{GENRE} {DESCRIPTION} {RELEASE_DATE} {RUNTIME} {DIRECTOR} {CAST} {COUNTRY} {LANGUAGE} {SEASON_LINE} " +
    "{EPISODE_LINE} {SEASONS} {EPISODES} {STREAMING_INFO} {PART_NUMBER}"

/**
 * Emits a button row and, below it, an optional result line as siblings in the caller's Column, so
 * both take the caller's 12 dp spacing. A null result shows no line. A Pair is split into ok and
 * message, and ok picks a fixed success colour or the theme's error colour.
 */
@Composable
private fun TestRow(label: String, isTesting: Boolean, result: Pair<Boolean, String>?, onTest: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Disabled while a test runs, so this button cannot start another test of the same
        // connection until the view model drops isTesting.
        OutlinedButton(onClick = onTest, enabled = !isTesting) { Text(label) }
        // The spinner sits to the right of the button only while isTesting is true.
        if (isTesting) CircularProgressIndicator(modifier = Modifier.padding(start = 12.dp).size(20.dp), strokeWidth = 2.dp)
    }
    result?.let { (ok, message) ->
        Text(message, color = if (ok) Color(0xFF00E676) else MaterialTheme.colorScheme.error)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit
) {
    // collectAsState recomposes the screen on each new uiState value, and every read below comes
    // from this one snapshot.
    val state by viewModel.uiState.collectAsState()
    // The content first takes the top bar's padding, then scrolls. Only inside the scroll does it
    // get the 16 dp margin and the keyboard inset, so the margin and inset scroll with the fields
    // and the lower fields can be scrolled above an open keyboard.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("Settings", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // This is a controlled field: onBotTokenChange must write the text back into uiState,
            // or the field keeps showing the old token.
            OutlinedTextField(state.botToken, viewModel::onBotTokenChange, label = { Text("Telegram Bot Token") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            TestRow("Test Bot", state.isTestingBot, state.botTestResult, viewModel::testBotConnection)
            // The placeholder appears only while the field is empty and is a hint, not a check;
            // the screen accepts any text here.
            OutlinedTextField(state.channelId, viewModel::onChannelIdChange, label = { Text("Channel ID") }, placeholder = { Text("@channel or -100…") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            TestRow("Test Channel", state.isTestingChannel, state.channelTestResult, viewModel::testChannelConnection)
            // Unlike the bot and the channel, the API key has no test row.
            OutlinedTextField(state.tmdbApiKey, viewModel::onTmdbApiKeyChange, label = { Text("TMDB API Key") }, singleLine = true, modifier = Modifier.fillMaxWidth())

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Post Template", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // Reset goes through the view model, so the template field changes only when
                // uiState carries the new text. weight(1f) on the title pushes this button to the
                // row's end.
                TextButton(onClick = viewModel::resetTemplateToDefault) { Text("Reset to Default") }
            }
            // There is no singleLine here, so the template can hold line breaks, and minLines
            // keeps at least four lines visible even when it is empty.
            OutlinedTextField(state.template, viewModel::onTemplateChange, label = { Text("Template") }, minLines = 4, modifier = Modifier.fillMaxWidth())
            // The list is a fixed string, so a placeholder added to or removed from the template
            // filling shows here only after TEMPLATE_PLACEHOLDERS is edited too.
            Text("Placeholders: $TEMPLATE_PLACEHOLDERS", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

            // Every field change has already gone to the view model, and the call takes no
            // arguments, so the values saved are whatever the view model holds.
            Button(onClick = viewModel::saveSettings, modifier = Modifier.fillMaxWidth()) { Text("Save Settings", fontWeight = FontWeight.Bold) }
            // The banner stays until isSavedMessageShown turns false; OK asks the view model for
            // that through dismissSavedMessage.
            if (state.isSavedMessageShown) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Settings saved.", color = Color(0xFF00E676), modifier = Modifier.weight(1f))
                    TextButton(onClick = viewModel::dismissSavedMessage) { Text("OK") }
                }
            }
        }
    }
}
