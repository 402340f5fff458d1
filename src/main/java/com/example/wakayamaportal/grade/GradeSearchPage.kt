/*
 * Describes the grade search form: its action URL, hidden fields, span, year and term choices, and
 * available actions.
 */
package com.example.wakayamaportal.grade

data class GradeSearchPage(
    val title: String,
    val actionUrl: String,
    val hiddenFields: Map<String, String>,
    val selectedSpanType: String?,
    val spanOptions: List<GradeSpanOption>,
    val defaultYear: String?,
    val termOptions: List<GradeTermOption>,
    val actions: List<GradeFormAction>,
)
