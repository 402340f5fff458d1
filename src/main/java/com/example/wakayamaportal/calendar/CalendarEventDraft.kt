/*
 * Holds a personal event as the user entered it; when repeatUntil is set, adding it creates one
 * copy a week through that date.
 */
package com.example.wakayamaportal.calendar

import java.time.LocalDate
import java.time.LocalTime

data class CalendarEventDraft(
    val title: String,
    val date: LocalDate,
    val startTime: LocalTime? = null,
    val endTime: LocalTime? = null,
    val kind: CalendarKind = CalendarKind.PERSONAL,
    val location: String = "",
    val description: String = "",
    val repeatUntil: LocalDate? = null,
)
