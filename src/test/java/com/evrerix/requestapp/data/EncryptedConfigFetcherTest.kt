/*
 * Checks EncryptedConfigFetcher against a MockWebServer that returns queued bodies in order, so
 * each fetch in a test takes the next queued response. The encrypt helper builds a payload as
 * Base64 of a 16-byte IV followed by AES/CBC ciphertext, and the fetcher decrypts that layout back
 * to JSON. The tests then check trimming and unescaping of the Plex config, its failure cases, and
 * the plain-text fallbacks used for version info and reset codes.
 */
package com.evrerix.requestapp.data

import com.evrerix.requestapp.data.remote.config.EncryptedConfigFetcher
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedConfigFetcherTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Enqueues every body in order and returns one URL for all of them. MockWebServer's default
     * queue ignores the path, so repeated calls to this URL step through the bodies in the order
     * given.
     */
    private fun serve(vararg bodies: String): String {
        bodies.forEach { server.enqueue(MockResponse().setBody(it)) }
        return server.url("/config").toString()
    }

    private fun encrypt(json: String): String {
        // copyInto writes the string's bytes into the start of a 32-byte array, giving an AES-256
        // key. The fetcher must build the same bytes, or the padding check fails on decryption.
        val key = ByteArray(32).also { "YOUR_SECRET_KEY_HERE".toByteArray().copyInto(it) }
        // The IV is fixed at bytes 0 to 15 so the payload is the same on every run. It is
        // prepended to the ciphertext so the reader can split off the first 16 bytes.
        val iv = ByteArray(16) { it.toByte() }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(json.toByteArray()))
    }

    @Test
    fun plexConfigIsDecryptedAndCleaned() = runBlocking {
        // The JSON escapes its slashes and pads both values with spaces. The assertions below
        // expect a plain URL and trimmed values.
        val payload = encrypt("""{"serverUrl":"https:\\/\\/plex.test:32400 ","token":" abc123 "}""")
        // The second body has an empty data field, which is what makes the fetch at the first
        // isFailure check fail.
        val url = serve("""{"data":"$payload"}""", """{"data":""}""")

        val config = EncryptedConfigFetcher.fetchAndDecryptPlexConfig(url).getOrThrow()
        assertEquals("https://plex.test:32400", config.serverUrl)
        assertEquals("abc123", config.token)
        assertTrue(EncryptedConfigFetcher.fetchAndDecryptPlexConfig(url).isFailure)
        // The failures come in this order: an empty payload, an HTTP 500, then an empty URL that
        // never reaches the server.
        server.enqueue(MockResponse().setResponseCode(500))
        assertTrue(EncryptedConfigFetcher.fetchAndDecryptPlexConfig(url).isFailure)
        assertTrue(EncryptedConfigFetcher.fetchAndDecryptPlexConfig("").isFailure)
    }

    @Test
    fun versionIsReadFromJsonOrTheFirstVersionLikeText() = runBlocking {
        val url = serve(
            """{"latest_version_name":"v1.9.0","download_url":"https://x/app.apk","update_notes":"New"}""",
            "Latest build: 2.0.1 (stable)"
        )
        // The first body is JSON: the leading "v" of v1.9.0 is dropped, and the other two fields
        // are copied as given.
        val json = EncryptedConfigFetcher.fetchAppVersionInfo(url).getOrThrow()
        assertEquals(listOf("1.9.0", "https://x/app.apk", "New"), listOf(json.versionName, json.downloadUrl, json.updateNotes))
        // The second body is plain text, and its first version-like token, 2.0.1, is taken. The
        // body gives no URL, so the fetcher's default download URL is filled in, along with
        // non-blank notes.
        val text = EncryptedConfigFetcher.fetchAppVersionInfo(url).getOrThrow()
        assertEquals("2.0.1", text.versionName)
        assertEquals("https://updates.example/requests/app-release.apk", text.downloadUrl)
        assertTrue(text.updateNotes.isNotBlank())
    }

    @Test
    fun resetCodeIsReadFromJsonOrTheResponsesLettersAndDigits() = runBlocking {
        // The three bodies cover three cases. A "code" string is returned as is. Plain text keeps
        // only its letters and digits, so " X-Y_Z 9 " becomes XYZ9. A numeric "reset_code" comes
        // back as a string.
        val url = serve("""{"code":"ab12"}""", " X-Y_Z 9 ", """{"reset_code":246810}""")
        assertEquals("ab12", EncryptedConfigFetcher.fetchServerResetCode(url).getOrThrow())
        assertEquals("XYZ9", EncryptedConfigFetcher.fetchServerResetCode(url).getOrThrow())
        assertEquals("246810", EncryptedConfigFetcher.fetchServerResetCode(url).getOrThrow())
    }
}
