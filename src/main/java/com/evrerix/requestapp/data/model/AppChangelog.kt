/*
 * Hard-coded release notes keyed by exact version name. getChangelogForVersion looks up the
 * trimmed name and falls back to the 1.8.8 notes, so callers always get a list.
 */
package com.evrerix.requestapp.data.model

object AppChangelog {
    private val changelogMap = mapOf(
        "1.8.8" to listOf(
            ChangelogItem(
                "🖼️ Web App Poster Photo & IMDb Link Support",
                "Web requests now attach poster photo images and automatically format IMDb IDs and links."
            ),
            ChangelogItem(
                "📜 Fully Scrollable Mandatory Update Screen",
                "Scrollable update screen layout ensuring 'Download & Install Update' button is always 100% visible and accessible."
            )
        ),
        "1.8.7" to listOf(
            ChangelogItem(
                "📜 Fully Scrollable Mandatory Update Screen",
                "Scrollable update screen layout ensuring 'Download & Install Update' button is always 100% visible and accessible."
            ),
            ChangelogItem(
                "⌨️ Soft Keyboard IME Padding",
                "Soft keyboard padding added to all username and dialog text fields so inputs shift above the keyboard when typing."
            )
        )
    )

    fun getChangelogForVersion(versionName: String): List<ChangelogItem> {
        // For example, " 1.8.7 " trims to "1.8.7" and returns its two items, while "2.0.0" has no
        // key and returns the 1.8.8 list. The empty list is reached only if the "1.8.8" entry is
        // absent.
        return changelogMap[versionName.trim()] ?: changelogMap["1.8.8"] ?: emptyList()
    }
}
