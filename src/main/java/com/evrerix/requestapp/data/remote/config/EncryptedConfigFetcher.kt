/*
 * Fetches three kinds of remote text over HTTP on the IO dispatcher and returns each as a Result:
 * an encrypted server config, app version info and a reset code. The config path reads a JSON
 * wrapper, takes its data field, decrypts it with AES-256-CBC using an IV carried inside the
 * payload, then parses the plaintext as JSON and trims its fields. The version and reset-code
 * paths try JSON only when the body starts with a brace, and otherwise fall back to regex
 * extraction over the raw body. All three share the singleton's one OkHttpClient and one Gson, and
 * each catches its exceptions and returns them as failures.
 */
package com.evrerix.requestapp.data.remote.config

import com.google.gson.Gson
import com.google.gson.JsonObject
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object EncryptedConfigFetcher {

    private val httpClient = OkHttpClient.Builder().build()
    private val gson = Gson()

    // Secret key for AES-256; padded or truncated to 32 bytes before use
    private const val SECRET_KEY_32_BYTES = "YOUR_SECRET_KEY_HERE"

    /**
     * A blank URL, a non-success status, a missing body or an empty data field each give a failure
     * with its own message, and any parse or decryption exception is caught and wrapped the same
     * way.
     */
    suspend fun fetchAndDecryptPlexConfig(configUrl: String): Result<DecryptedPlexConfig> = withContext(Dispatchers.IO) {
        try {
            if (configUrl.isBlank()) return@withContext Result.failure(Exception("Remote config URL is empty"))
            val request = Request.Builder().url(configUrl).build()
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful || response.body == null) {
                // The body is never read on this path, so closing the response here releases the
                // connection.
                response.close()
                return@withContext Result.failure(Exception("HTTP ${response.code} fetching remote config"))
            }
            val responseBody = response.body!!.string()
            val remotePayload = gson.fromJson(responseBody, RemoteConfigEncryptedPayload::class.java)
            val encryptedData = remotePayload.data
            // Null and whitespace-only both count as empty, so the !! on the next use cannot
            // throw.
            if (encryptedData.isNull_or_blank()) {
                return@withContext Result.failure(Exception("Remote config payload data is empty"))
            }

            val decryptedJson = decryptAes256(encryptedData!!, SECRET_KEY_32_BYTES)
            val plexConfig = gson.fromJson(decryptedJson, DecryptedPlexConfig::class.java)
            val cleanUrl = (plexConfig.serverUrl ?: "").replace("\\/", "/").trim()
            val cleanToken = (plexConfig.token ?: "").trim()
            Result.success(DecryptedPlexConfig(serverUrl = cleanUrl, token = cleanToken))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns success even when no version is found, with versionName left empty.
     */
    suspend fun fetchAppVersionInfo(url: String): Result<com.evrerix.requestapp.data.model.AppVersionInfo> = withContext(Dispatchers.IO) {
        try {
            if (url.isBlank()) return@withContext Result.failure(Exception("Version check URL is empty"))
            val request = Request.Builder().url(url).build()
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful || response.body == null) {
                response.close()
                return@withContext Result.failure(Exception("HTTP ${response.code} fetching version config"))
            }
            val responseBody = response.body!!.string().trim()

            var extractedVersion = ""
            var extractedDownloadUrl = ""
            var extractedNotes = ""

            // Only a body starting with a brace is tried as JSON; a plain-text body such as 1.4.2
            // goes straight to the regex fallback.
            if (responseBody.startsWith("{")) {
                try {
                    // Parse as JSON
                    val map = gson.fromJson(responseBody, Map::class.java)!!
                    
                    // "version" is preferred over "latest_version_name"; Gson reads a bare JSON
                    // number into a Map as a Double, so 2 arrives as "2.0".
                    extractedVersion = map["version"]?.toString() ?: map["latest_version_name"]?.toString() ?: ""
                    // Keep only digits and dots
                    extractedVersion = extractedVersion.replace(Regex("[^0-9.]"), "").trim()
                    // A value that has no dot after filtering, such as v3 reduced to 3, is
                    // discarded so the regex fallback can search the raw body instead.
                    if (!extractedVersion.contains(".")) extractedVersion = ""

                    extractedDownloadUrl = map["download_url"]?.toString() ?: ""
                    extractedNotes = map["update_notes"]?.toString() ?: ""
                } catch (e: Exception) {
                    // Fallback on exception: leave version empty, let backup regex fallback handle it
                }
            }

            // Fall back to the first version-like number in the raw response
            if (extractedVersion.isBlank()) {
                // Needs two or three dot-separated digit groups on word boundaries; in "release
                // 2.10.3 build 7" the first match is 2.10.3, while a lone 7 never matches.
                val versionRegex = Regex("\\b\\d+\\.\\d+(?:\\.\\d+)?\\b")
                val match = versionRegex.find(responseBody)
                if (match != null) {
                    extractedVersion = match.value.trim()
                }
            }

            // Used only when the response supplies no download URL.
            val defaultUrl = "https://updates.example/requests/app-release.apk"
            if (extractedDownloadUrl.isBlank()) {
                extractedDownloadUrl = defaultUrl
            }

            if (extractedNotes.isBlank()) {
                extractedNotes = "Fast 1-second library sync & background notifications."
            }

            Result.success(
                com.evrerix.requestapp.data.model.AppVersionInfo(
                    versionName = extractedVersion,
                    downloadUrl = extractedDownloadUrl,
                    updateNotes = extractedNotes
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun fetchServerResetCode(url: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            if (url.isBlank()) return@withContext Result.failure(Exception("Reset code URL is empty"))
            val request = Request.Builder().url(url).build()
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful || response.body == null) {
                response.close()
                return@withContext Result.failure(Exception("HTTP ${response.code} fetching reset code"))
            }
            val responseBody = response.body!!.string().trim()

            var extractedCode = ""
            
            // Parse as JSON when the response looks like an object
            if (responseBody.startsWith("{")) {
                try {
                    // Read as JSON elements, so a numeric code keeps its digits as sent
                    val map = gson.fromJson(responseBody, JsonObject::class.java)!!
                    // "reset_code" is checked before "code"; asString on a JSON number returns its
                    // text, so 123456 stays "123456" rather than "123456.0", while an object or
                    // array value throws and is swallowed below.
                    extractedCode = map["reset_code"]?.asString ?: map["code"]?.asString ?: ""
                } catch (e: Exception) {
                    // ignore
                }
            }

            // If nothing was found in JSON, keep only the alphanumeric characters of the raw response
            if (extractedCode.isBlank()) {
                // Strips every non-alphanumeric character from the whole body, so "code: AB-12"
                // becomes "codeAB12"; an empty result is still returned as success.
                val codeRegex = Regex("[^a-zA-Z0-9]")
                extractedCode = responseBody.replace(codeRegex, "").trim()
            }

            Result.success(extractedCode)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Decodes a Base64 string using Android's Base64 decoder, with a fallback to the
     * java.util.Base64 decoder.
     */
    private fun decodeBase64(str: String): ByteArray {
        // Catching Throwable also covers errors raised when the Android decoder is unavailable or
        // rejects the input, handing the string to the JDK decoder instead.
        return try {
            android.util.Base64.decode(str, android.util.Base64.DEFAULT)
        } catch (e: Throwable) {
            java.util.Base64.getDecoder().decode(str)
        }
    }

    /**
     * Decrypts the AES-256-CBC encoded string payload.
     * Payload format is Base64(16-byte IV + ciphertext).
     * The AES key is the secret key string padded with zeros or truncated
     * to exactly 32 bytes.
     */
    fun decryptAes256(base64Payload: String, secretKey: String): String {
        // Unescape JSON-escaped slashes
        val cleanBase64 = base64Payload.replace("\\/", "/").trim()
        val combined = decodeBase64(cleanBase64)

        // At least one byte must follow the 16-byte IV, so a decoded payload of exactly 16 bytes
        // is rejected.
        if (combined.size <= 16) {
            throw IllegalArgumentException("Invalid encrypted payload length")
        }

        val ivBytes = combined.copyOfRange(0, 16)
        var ciphertextBytes = combined.copyOfRange(16, combined.size)

        // The ciphertext may itself be Base64 text; decode it once more if so
        val decodedString = String(ciphertextBytes, Charsets.UTF_8)
        // When the bytes after the IV are all Base64 alphabet characters, they are decoded again,
        // so a payload of IV followed by Base64 text of the ciphertext also decrypts.
        if (decodedString.matches(Regex("^[A-Za-z0-9+/=]+$"))) {
            try {
                ciphertextBytes = decodeBase64(decodedString)
            } catch (e: Exception) {
                // Not valid Base64, keep original bytes
            }
        }

        // Pad or truncate the key to 32 bytes
        val key32Bytes = ByteArray(32)
        val keyBytes = secretKey.toByteArray(Charsets.UTF_8)
        // Length is counted in UTF-8 bytes, not characters: a 20-byte key fills bytes 0 to 19 and
        // leaves 20 to 31 as zero, while a 40-byte key keeps only its first 32 bytes.
        if (keyBytes.size >= 32) {
            System.arraycopy(keyBytes, 0, key32Bytes, 0, 32)
        } else {
            System.arraycopy(keyBytes, 0, key32Bytes, 0, keyBytes.size)
            // Padding with zeros
        }

        val keySpec = SecretKeySpec(key32Bytes, "AES")
        val ivSpec = IvParameterSpec(ivBytes)

        // A wrong key or corrupted ciphertext usually shows up in doFinal as a padding exception,
        // which fetchAndDecryptPlexConfig turns into a failure Result.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        val decryptedBytes = cipher.doFinal(ciphertextBytes)

        return String(decryptedBytes, Charsets.UTF_8)
    }

    private fun String?.isNull_or_blank(): Boolean = this == null || this.isBlank()
}
