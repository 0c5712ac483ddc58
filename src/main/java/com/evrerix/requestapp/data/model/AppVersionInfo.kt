package com.evrerix.requestapp.data.model

/**
 * The latest release as the version file describes it.
 */
data class AppVersionInfo(
    val versionName: String,
    val downloadUrl: String,
    val updateNotes: String
)
