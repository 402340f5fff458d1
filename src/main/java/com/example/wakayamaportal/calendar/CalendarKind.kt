/*
 * Event categories; events sharing a start time sort by this declaration order.
 */
package com.example.wakayamaportal.calendar

enum class CalendarKind {
    UNIVERSITY,
    DEADLINE,
    PERSONAL,
    PREPARATION,
    MAKEUP,
    TIMETABLE_ESTIMATE,
}
