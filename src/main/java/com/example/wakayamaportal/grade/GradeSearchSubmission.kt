/*
 * Values chosen for one grade search; year and term default to null.
 */
package com.example.wakayamaportal.grade

data class GradeSearchSubmission(
    val eventId: String,
    val spanType: String,
    val year: String? = null,
    val termValue: String? = null,
)
