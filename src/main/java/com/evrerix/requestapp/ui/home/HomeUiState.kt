/*
 * Holds the home screen's state as one immutable value. It covers library sync progress, link
 * status and the request quota, plus the flags, progress and messages for the update, changelog,
 * reset-counter, username PIN, recently-added popup and quick library check dialogs. With every
 * default in place, an instance is an idle, unlinked screen with no dialog open.
 */
package com.evrerix.requestapp.ui.home

import com.evrerix.requestapp.BuildConfig
import com.evrerix.requestapp.data.local.PlexLibraryEntity
import com.evrerix.requestapp.data.model.AppVersionInfo
import com.evrerix.requestapp.data.model.MediaItem
import java.io.File

/**
 * By default requestsUsedCount is 0, and requestsRemaining and maxRequestsAllowed are both 5, so
 * the full quota is left. Nothing here keeps used plus remaining equal to max. isAdminBuild reads
 * BuildConfig.IS_ADMIN_BUILD unless a value is passed.
 */
data class HomeUiState(
    val isSyncingLibrary: Boolean = false,
    val syncProgressPercent: Int = 0,
    val isLinked: Boolean = false,
    val syncStatusText: String = "",
    val libraryCount: Int = 0,
    val requestedByUsername: String = "",
    val isAdminBuild: Boolean = BuildConfig.IS_ADMIN_BUILD,
    val requestsUsedCount: Int = 0,
    val requestsRemaining: Int = 5,
    val maxRequestsAllowed: Int = 5,
    
    // Update Dialog
    val showUpdateRequiredDialog: Boolean = false,
    val versionInfo: AppVersionInfo? = null,
    val isDownloadingUpdate: Boolean = false,
    val downloadProgressPercent: Int = 0,
    val downloadProgressText: String = "Downloading Update...",
    val downloadErrorMessage: String? = null,
    val isDownloadComplete: Boolean = false,
    val downloadedApkFile: File? = null,
    val showChangelogDialog: Boolean = false,

    // Reset Dialog
    val showResetCounterDialog: Boolean = false,
    val isResettingCounter: Boolean = false,
    val resetCounterSuccessMessage: String? = null,
    val resetCounterErrorMessage: String? = null,
    
    // Recently Added Popup
    val recentlyAddedItemPopup: MediaItem? = null,
    
    // Change Username PIN Dialog
    val showChangeUsernamePinDialog: Boolean = false,
    val showEnterNewUsernameDialog: Boolean = false,
    val isVerifyingPin: Boolean = false,
    val pinErrorMessage: String? = null,

    // Quick library check
    val quickCheckQuery: String = "",
    val isQuickChecking: Boolean = false,
    val quickCheckStatus: String? = null,
    val quickCheckMatches: List<PlexLibraryEntity> = emptyList()
)
