/*
 * Describes one calendar entry on a single date, with optional times, source details and per-entry
 * flags; only id, title, date and kind must be supplied.
 */
package com.example.wakayamaportal.calendar

import java.time.LocalDate
import java.time.LocalTime

/**
 * Times and sourceDate default to null, text fields to empty strings, and every Boolean flag to
 * false.
 */
data class CalendarEvent(
    val id: String,
    val title: String,
    val date: LocalDate,
    val startTime: LocalTime? = null,
    val endTime: LocalTime? = null,
    val kind: CalendarKind,
    val location: String = "",
    val description: String = "",
    val sourceUrl: String = "",
    val sourceDate: LocalDate? = null,
    val sourceTitle: String = "",
    val plannedAbsent: Boolean = false,
    val hidden: Boolean = false,
    val personallyRescheduled: Boolean = false,
    val completed: Boolean = false,
    val seriesId: String? = null,
    val canEdit: Boolean = false,
    val canOverride: Boolean = false,
    val canApplyToFuture: Boolean = false,
    val timeUnknown: Boolean = false,
)
