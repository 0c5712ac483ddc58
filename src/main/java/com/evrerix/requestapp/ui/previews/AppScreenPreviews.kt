/*
 * Shows the main screens and the Telegram preview dialog in the Compose design-time preview, using
 * sample values and empty callbacks. Each preview function stands alone, shares no state with the
 * others and can render in any order.
 */
package com.evrerix.requestapp.ui.previews

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.evrerix.requestapp.ui.form.FormScreen
import com.evrerix.requestapp.ui.form.TelegramPreviewDialog
import com.evrerix.requestapp.ui.history.HistoryScreen
import com.evrerix.requestapp.ui.home.HomeScreen
import com.evrerix.requestapp.ui.settings.SettingsScreen
import com.evrerix.requestapp.ui.theme.RequestAppTheme

@Preview(showBackground = true)
@Composable
fun HomeScreenPreview() {
    // RequestAppTheme wraps each preview's content, so every screen here renders inside the same
    // theme scope.
    RequestAppTheme {
        // A sample username and empty lambdas for all four callbacks keep the preview static, so
        // its actions do nothing.
        HomeScreen(
            username = "John",
            onStartRequest = {},
            onViewHistory = {},
            onViewSettings = {},
            onSignOut = {}
        )
    }
}

@Preview(showBackground = true)
@Composable
fun FormScreenMoviePreview() {
    RequestAppTheme {
        FormScreen(
            onBack = {},
            onSubmitSuccess = {}
        )
    }
}

@Preview(showBackground = true)
@Composable
fun FormScreenTvPreview() {
    RequestAppTheme {
        FormScreen(
            onBack = {},
            onSubmitSuccess = {}
        )
    }
}

@Preview(showBackground = true)
@Composable
fun TelegramPreviewDialogPreview() {
    RequestAppTheme {
        // The sample text spans four newline-separated lines, and isLoading is passed as false.
        TelegramPreviewDialog(
            text = "Request: Movie\nTitle: Arrival\nYear: 2016\nStatus: New",
            isLoading = false,
            onDismiss = {},
            onSend = {},
            onEditRetry = {}
        )
    }
}

@Preview(showBackground = true)
@Composable
fun HistoryScreenPreview() {
    RequestAppTheme {
        HistoryScreen(
            onBack = {}
        )
    }
}

@Preview(showBackground = true)
@Composable
fun SettingsScreenPreview() {
    RequestAppTheme {
        SettingsScreen(
            onBack = {},
            onSignOut = {}
        )
    }
}
