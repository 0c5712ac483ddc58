/*
 * Holds one changelog entry as a plain title and description pair.
 */
package com.evrerix.requestapp.data.model

data class ChangelogItem(
    val title: String,
    val description: String
)
