package com.evrerix.requestapp.data.model

/**
 * Stored by name; the DAO's queries compare with 'ADDED' and 'PENDING' literally.
 */
enum class TelegramStatus {
    NOT_SENT,
    PENDING,
    SENT,
    FAILED,
    ADDED;

    companion object {
        /**
         * Matches the name ignoring case; unknown values fall back to NOT_SENT.
         */
        fun fromString(value: String): TelegramStatus {
            return entries.find { it.name.equals(value.trim(), ignoreCase = true) } ?: NOT_SENT
        }
    }
}
