package com.evrerix.requestapp.data.remote.config

/**
 * The Plex server and token inside the encrypted remote config. Gson may leave a missing field
 * null, which the fetcher cleans to "".
 */
data class DecryptedPlexConfig(
    val serverUrl: String = "",
    val token: String = ""
)
