/*
 * Drives MainActivity through clicks from a wiped state. A first start must ask for a name, Home
 * must open each screen and come back, and a later start must skip the name screen.
 */
package com.evrerix.requestapp

import com.evrerix.requestapp.TestSupport.click
import com.evrerix.requestapp.TestSupport.screenTexts
import com.evrerix.requestapp.TestSupport.type
import com.evrerix.requestapp.TestSupport.waitForText
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app as Android starts it: MainActivity from the manifest, its navigation driven by clicks. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun firstStartAsksForANameThenHomeReachesEveryScreenAndBack() {
        TestSupport.resetState()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = first.get()
        waitForText(activity, "Continue")
        type(activity, "Username", "@neo")
        // Waiting for the typed name to show on screen makes sure it has reached the field's state
        // before Continue reads it.
        waitForText(activity, "@neo")
        click(activity, "Continue")
        waitForText(activity, "Start Request")

        // Each pair is a Home button and a text that only its target screen shows.
        for ((button, shown) in listOf("Start Request" to "New Request", "View History" to "Search history...",
                "Settings" to "Save Settings", "Watchlist" to "🔖 Watchlist / Bookmarks")) {
            click(activity, button)
            waitForText(activity, shown)
            click(activity, "Back")
            waitForText(activity, "Start Request")
        }

        TestSupport.close(first)

        // There is no reset before the second start, so the name stored by the first run must send
        // it straight to Home.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitForText(second.get(), "Start Request")
        assertFalse("Continue" in screenTexts(second.get()))
        TestSupport.close(second)
    }
}
