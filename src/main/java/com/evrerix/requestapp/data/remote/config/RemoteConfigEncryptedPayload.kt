package com.evrerix.requestapp.data.remote.config

/**
 * The remote config document: `data` holds Base64(IV + AES-256-CBC ciphertext).
 */
data class RemoteConfigEncryptedPayload(
    val data: String? = null
)
