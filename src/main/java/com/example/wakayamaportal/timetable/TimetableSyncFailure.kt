package com.example.wakayamaportal.timetable

/**
 * Internal, so these outcomes can only be named within this module.
 */
internal enum class TimetableSyncFailure {
    LOGIN_REQUIRED,
    NETWORK,
    TIMEOUT,
    NO_TIMETABLE,
    STORAGE,
}
