/*
 * Maps a class period number to its fixed start and end times.
 */
package com.example.wakayamaportal.calendar

import java.time.LocalTime

/**
 * Only periods 1 to 6 resolve; null or any other number, such as 0 or 7, gives null.
 */
fun classPeriodTimes(period: Int?): ClassPeriodTimes? {
    return when (period) {
        1 -> ClassPeriodTimes(LocalTime.of(9, 10), LocalTime.of(10, 40))
        2 -> ClassPeriodTimes(LocalTime.of(10, 50), LocalTime.of(12, 20))
        3 -> ClassPeriodTimes(LocalTime.of(13, 10), LocalTime.of(14, 40))
        4 -> ClassPeriodTimes(LocalTime.of(14, 50), LocalTime.of(16, 20))
        5 -> ClassPeriodTimes(LocalTime.of(16, 30), LocalTime.of(18, 0))
        6 -> ClassPeriodTimes(LocalTime.of(18, 10), LocalTime.of(19, 40))
        else -> null
    }
}
