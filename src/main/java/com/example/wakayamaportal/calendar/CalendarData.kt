/*
 * Holds personal events and overrides, both defaulting to empty lists.
 */
package com.example.wakayamaportal.calendar

data class CalendarData(
    val events: List<PersonalEvent> = emptyList(),
    val overrides: List<PersonalOverride> = emptyList()
)
