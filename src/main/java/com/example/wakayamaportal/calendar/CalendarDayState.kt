/*
 * Pairs one date with its coverage and events, defaulting to none.
 */
package com.example.wakayamaportal.calendar

import java.time.LocalDate

data class CalendarDayState(
    val date: LocalDate,
    val coverage: CalendarCoverage,
    val events: List<CalendarEvent> = emptyList(),
)
