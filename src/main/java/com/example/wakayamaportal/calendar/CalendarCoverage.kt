/*
 * Three fixed categories: imported, timetable estimate, or unknown.
 */
package com.example.wakayamaportal.calendar

enum class CalendarCoverage {
    IMPORTED,
    TIMETABLE_ESTIMATE,
    UNKNOWN
}
