package com.example.wakayamaportal.timetable

/**
 * Why a timetable sync ended without saving.
 */
enum class TimetableSyncFailure {
    LOGIN_REQUIRED,
    NETWORK,
    TIMEOUT,
    NO_TIMETABLE,
    STORAGE,
}
