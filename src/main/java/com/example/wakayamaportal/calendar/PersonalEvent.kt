/*
 * Pairs a calendar event with an occurrence date, which defaults to the event's own date.
 */
package com.example.wakayamaportal.calendar

import java.time.LocalDate

data class PersonalEvent(
    val event: CalendarEvent,
    val occurrenceDate: LocalDate = event.date,
    val deleted: Boolean = false,
)
