/*
 * One grade result row; all nine cells, number included, are non-null strings.
 */
package com.example.wakayamaportal.grade

data class GradeResultRow(
    val number: String,
    val academicYear: String,
    val termCategory: String,
    val timetableCode: String,
    val subject: String,
    val teacher: String,
    val gradeWord: String,
    val evaluation: String,
    val passStatus: String,
)
