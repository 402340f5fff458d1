/*
 * Holds current calendar data plus an optional undo snapshot, null by default.
 */
package com.example.wakayamaportal.calendar

data class CalendarDocument(
    val data: CalendarData = CalendarData(),
    val undo: CalendarData? = null,
)
