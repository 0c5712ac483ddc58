package com.evrerix.requestapp

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.evrerix.requestapp.data.local.AppDatabase
import com.evrerix.requestapp.data.local.dataStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * One Robolectric JVM keeps one database, one DataStore and one stand-in history for all tests, so
 * each test starts by resetting them.
 */
object TestSupport {
    const val HISTORY_API = "https://history.example/requests/history_api.php"
    val http = OkHttpClient()

    val app: RequestApplication get() = ApplicationProvider.getApplicationContext()

    fun resetState(): AppContainer {
        val app = app
        onBackground {
            AppDatabase.getDatabase(app).clearAllTables()
            app.dataStore.edit { it.clear() }
            val seeds = JSONArray(File("stubs/data/history.json").readText())
            val seedIds = (0 until seeds.length()).map { seeds.getJSONObject(it).getLong("id") }.toSet()
            val remote = JSONObject(httpGet(HISTORY_API)).getJSONArray("history")
            for (i in 0 until remote.length()) {
                val id = remote.getJSONObject(i).getLong("id")
                if (id !in seedIds) httpSend("DELETE", HISTORY_API, JSONObject().put("id", id))
            }
        }
        return app.container
    }

    /**
     * Runs [block] off the main thread while the main looper keeps turning, as Android's would:
     * the code under test posts to Dispatchers.Main.
     */
    fun <T> onBackground(block: suspend CoroutineScope.() -> T): T = runBlocking {
        if (Looper.myLooper() != Looper.getMainLooper()) return@runBlocking block()
        val result = CoroutineScope(Dispatchers.IO).async(block = block)
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        result.await()
    }

    /** Turns the main looper until [condition] holds, failing after ten seconds. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun httpGet(url: String): String =
        http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    fun httpSend(method: String, url: String, json: JSONObject): String =
        http.newCall(Request.Builder().url(url).method(method, json.toString().toRequestBody("application/json".toMediaType())).build())
            .execute().use { it.body!!.string() }
}
