/*
 * Immutable snapshot of a calendar screen's state: month, selected date, day states, deleted
 * events, error text, undo and processing flags.
 */
package com.example.wakayamaportal.calendar

import java.time.LocalDate
import java.time.YearMonth

/**
 * Only month and selectedDate lack defaults, so a starting state needs just those two.
 */
data class CalendarUiState(
    val month: YearMonth,
    val selectedDate: LocalDate,
    val revision: String = "",
    val days: List<CalendarDayState> = emptyList(),
    val deletedEvents: List<CalendarEvent> = emptyList(),
    val orphanedOverrideCount: Int = 0,
    val errorMessage: String? = null,
    val canUndo: Boolean = false,
    val isProcessing: Boolean = false,
    val commandResult: CalendarCommandResult? = null
)
