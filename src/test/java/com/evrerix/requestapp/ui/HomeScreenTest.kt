/*
 * Renders HomeScreen from a fixed HomeUiState with the PIN dialog open and an error set. Every
 * callback is a no-op except the two the dialog uses, which append to a list. No view model is
 * involved, so the test checks only that the screen shows the state's error and wires its inputs
 * to the right callbacks, in click order.
 */
package com.evrerix.requestapp.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evrerix.requestapp.ui.home.HomeScreen
import com.evrerix.requestapp.ui.home.HomeUiState
import com.evrerix.requestapp.ui.theme.RequestAppTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun pinDialogSendsTheTypedPinAndCancels() {
        val calls = mutableListOf<String>()
        compose.setContent {
            RequestAppTheme {
                HomeScreen(
                    uiState = HomeUiState(requestedByUsername = "@neo", showChangeUsernamePinDialog = true, pinErrorMessage = "Invalid PIN"),
                    onSyncClicked = {}, onStartRequest = {}, onNavigateToHistory = {}, onNavigateToSettings = {},
                    onNavigateToWatchlist = {}, onQuickCheckSearch = {}, onUpdateAvailable = {}, onInstallClicked = {},
                    onDismissWhatsNewDialog = {}, onShowWhatsNewManually = {}, onOpenResetCounterDialog = {},
                    onDismissResetCounterDialog = {}, onVerifyAndResetCounter = {}, onDismissResetMessages = {},
                    onDismissRecentlyAdded = {}, onOpenChangeUsernameDialog = {},
                    onDismissChangeUsernameDialog = { calls += "cancel" },
                    onVerifyPinAndProceed = { calls += "pin $it" }, onSaveNewUsername = {}
                )
            }
        }
        // The error text comes straight from the state passed in.
        compose.onNodeWithText("Invalid PIN").assertExists()
        compose.onNodeWithText("6-Digit Admin PIN").performTextInput("246810")
        compose.onNodeWithText("Verify").performClick()
        compose.onNodeWithText("Cancel").performClick()
        // Verify hands over the typed PIN unchanged, and Cancel calls the dismiss callback. The
        // state never changes, so the dialog stays open after Verify and Cancel can still be
        // clicked.
        assertEquals(listOf("pin 246810", "cancel"), calls)
    }
}
