/*
 * Chooses whether a series change hits one occurrence or every later one too.
 */
package com.example.wakayamaportal.calendar

enum class CalendarScope {
    THIS_OCCURRENCE,
    THIS_AND_FUTURE,
}
