package com.evrerix.requestapp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import org.robolectric.android.controller.ActivityController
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

    /*
     * Robolectric drops the main looper's queue after each test. A view model's DataStore edit
     * waiting there would keep DataStore's write lock for good, so tests end by cancelling their
     * view models (or destroying their activities) and letting the main looper run.
     */
    fun close(vararg viewModels: ViewModel) {
        viewModels.forEach { it.viewModelScope.cancel() }
        settle()
    }

    fun close(controller: ActivityController<*>) {
        controller.pause().stop().destroy()
        settle()
    }

    private fun settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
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

    /*
     * An activity's screen through its Compose semantics, as accessibility services reach it: the
     * compose test rule would swap the app's dispatchers for test ones.
     */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun screenNodes(activity: Activity, merged: Boolean): List<SemanticsNode> {
        val owner = composeRoot(activity.window.decorView)!!.semanticsOwner
        return nodes(if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode)
    }

    fun screenTexts(activity: Activity): List<String> =
        screenNodes(activity, merged = false).flatMap { it.texts() }.filter { it.isNotBlank() }

    /** Turns the main looper until the screen shows [text]. */
    fun waitForText(activity: Activity, text: String) = waitFor("\"$text\" on screen") { screenTexts(activity).contains(text) }

    fun click(activity: Activity, text: String) {
        val node = screenNodes(activity, merged = true).first { SemanticsActions.OnClick in it.config && text in it.texts() }
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    fun type(activity: Activity, label: String, value: String) {
        val node = screenNodes(activity, merged = true).first { SemanticsActions.SetText in it.config && label in it.texts() }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }
}
