/*
 * Renders UsernameScreen under the app theme and drives it through its visible labels, counting
 * calls to the navigation callback. It checks that blank and reserved names are refused without
 * navigating, and that a valid name is trimmed and stored before navigation happens once.
 */
package com.evrerix.requestapp.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.evrerix.requestapp.TestSupport
import com.evrerix.requestapp.TestSupport.onBackground
import com.evrerix.requestapp.ui.theme.RequestAppTheme
import com.evrerix.requestapp.ui.username.UsernameScreen
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsernameScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun blankNameIsRefusedAndAGoodOneSaved() {
        val store = TestSupport.resetState().settingsDataStore
        // Counting calls lets the test prove that navigation happens exactly once, and only after
        // a valid name.
        var navigated = 0
        compose.setContent { RequestAppTheme { UsernameScreen(store, onNavigateToHome = { navigated++ }) } }

        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("Please enter a username to continue.").assertExists()
        assertEquals(0, navigated)

        // The VIP marks are the admin's to give, through the PIN-guarded change on Home
        compose.onNodeWithText("Username").performTextInput("👑neo")
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("That username is reserved. Please choose another.").assertExists()
        assertEquals(0, navigated)

        compose.onNodeWithText("Username").performTextClearance()
        // Clearing first matters because performTextInput adds to the existing text. The stored
        // value shows surrounding spaces trimmed and the leading @ kept.
        compose.onNodeWithText("Username").performTextInput("  @neo ")
        compose.onNodeWithText("Continue").performClick()
        // The save completes asynchronously, so the test waits for the callback before reading the
        // store.
        compose.waitUntil { navigated == 1 }
        assertEquals("@neo", onBackground { store.settingsFlow.first().requestedByUsername })
    }
}
