/*
 * Records per-event adjustments keyed by sourceId: absent and hidden flags, plus a nullable date,
 * times and source event, all unset by default.
 */
package com.example.wakayamaportal.calendar

import java.time.LocalDate
import java.time.LocalTime

data class PersonalOverride(
    val sourceId: String,
    val absent: Boolean = false,
    val hidden: Boolean = false,
    val date: LocalDate? = null,
    val startTime: LocalTime? = null,
    val endTime: LocalTime? = null,
    val originalSource: CalendarEvent? = null,
)
