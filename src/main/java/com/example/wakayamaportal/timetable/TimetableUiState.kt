/*
 * Immutable snapshot of timetable screen state: defaults give year 2026, no quarter tables, no
 * sync running and no failure. Every field is a val, so changes go through the data class copy.
 */
package com.example.wakayamaportal.timetable

data class TimetableUiState(
    val year: Int = 2026,
    val statusText: String = "",
    val syncMessage: String = "",
    val debugInfo: String = "",
    val isSyncing: Boolean = false,
    val shouldAutoScrape: Boolean = false,
    val quarterTables: List<QuarterTimetable> = emptyList(),
    val needsLogin: Boolean = false,
    val syncGeneration: Long = 0L,
    val hasSavedTimetable: Boolean = false,
    val syncFailure: TimetableSyncFailure? = null
)
