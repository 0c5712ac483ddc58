/*
 * Two media kinds with display labels, parsed back from text.
 */
package com.evrerix.requestapp.data.model

enum class MediaType(val displayName: String) {
    MOVIE("Movie"),
    TV_SHOW("TV Show");

    companion object {
        fun fromString(value: String): MediaType {
            // Name or label match ignores case; unmatched text, even empty, gives MOVIE.
            return entries.find { it.name.equals(value, ignoreCase = true) || it.displayName.equals(value, ignoreCase = true) } 
                ?: MOVIE
        }
    }
}
