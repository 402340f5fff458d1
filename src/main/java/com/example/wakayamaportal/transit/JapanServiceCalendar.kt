/*
 * Decides whether a yyyyMMdd date key is a service weekday, Monday to Friday and not in a fixed
 * holiday set, and whether its year is covered.
 */
package com.example.wakayamaportal.transit

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Weekday/holiday calendar for Japanese service days, covering 2026 and 2027. */
object JapanServiceCalendar {
    /**
     * Parsed to LocalDate once so lookups compare dates, not strings.
     */
    private val holidays = setOf(
        "2026-01-01", "2026-01-12", "2026-02-11", "2026-02-23", "2026-03-20",
        "2026-04-29", "2026-05-03", "2026-05-04", "2026-05-05", "2026-05-06",
        "2026-07-20", "2026-08-11", "2026-09-21", "2026-09-22", "2026-09-23",
        "2026-10-12", "2026-11-03", "2026-11-23", "2027-01-01", "2027-01-11",
        "2027-02-11", "2027-02-23", "2027-03-21", "2027-03-22", "2027-04-29",
        "2027-05-03", "2027-05-04", "2027-05-05", "2027-07-19", "2027-08-11",
        "2027-09-20", "2027-09-23", "2027-10-11", "2027-11-03", "2027-11-23",
    ).mapTo(hashSetOf()) { LocalDate.parse(it) }

    /**
     * Reads only the first four characters, so "20261399" still counts as known.
     */
    fun isKnown(dateKey: String): Boolean =
        dateKey.take(4).toIntOrNull() in 2026..2027

    fun isWeekday(dateKey: String): Boolean {
        val date = runCatching {
            LocalDate.parse(dateKey, DateTimeFormatter.BASIC_ISO_DATE)
        }.getOrNull() ?: return true
        return date.dayOfWeek.value in 1..5 && date !in holidays
    }
}
