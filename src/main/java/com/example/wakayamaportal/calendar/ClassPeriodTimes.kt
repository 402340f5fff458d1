/*
 * Holds the start and end time of one class period.
 */
package com.example.wakayamaportal.calendar

import java.time.LocalTime

data class ClassPeriodTimes(val start: LocalTime, val end: LocalTime)
