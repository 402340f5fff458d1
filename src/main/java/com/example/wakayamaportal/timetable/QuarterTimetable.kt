/*
 * Holds one quarter's timetable: its subjects, subject and credit counts, and a credit limit that
 * defaults to 25.
 */
package com.example.wakayamaportal.timetable

data class QuarterTimetable(
    val quarter: Int,
    val subjects: List<Subject> = emptyList(),
    val subjectCount: Int = 0,
    val quarterCredits: Int = 0,
    val semesterCredits: Int = 0,
    val remoteCredits: Int = 0,
    val quarterLimitCredits: Int = 25,
)
