package com.evrerix.requestapp

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test (surefire runs it only when named): Robolectric is the
 * Android host. It creates RequestApplication from the manifest and MainActivity through its
 * activity controller, turns the main looper while the stand-ins answer, types the username given
 * as -Dusername into the Username screen, then prints the screen's text and writes
 * target/app-screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private fun runLooper(millis: Long) {
        val end = System.currentTimeMillis() + millis
        TestSupport.waitFor { System.currentTimeMillis() >= end }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runLooper(3_000)
        val username = System.getProperty("username").orEmpty()
        if (username.isNotBlank() && "Continue" in TestSupport.screenTexts(activity)) {
            TestSupport.type(activity, "Username", username)
            runLooper(200)
            TestSupport.click(activity, "Continue")
            runLooper(5_000)
        }
        println("=== Screen text ===")
        TestSupport.screenTexts(activity).forEach(::println)

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/app-screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Screenshot: ${file.absolutePath} ===")
    }
}
