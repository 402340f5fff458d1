/*
 * Holds one grade result screen: header values, column labels and rows; isEmpty is stored apart
 * from rows, not derived from them.
 */
package com.example.wakayamaportal.grade

data class GradeResultPage(
    val title: String,
    val studentName: String?,
    val studentNumber: String?,
    val affiliation: String?,
    val schoolYear: String?,
    val selectedScope: String?,
    val remoteClassNote: String?,
    val columns: List<String>,
    val rows: List<GradeResultRow>,
    val isEmpty: Boolean,
    val emptyMessage: String?,
)
