/*
 * Describes one selectable span choice with submit value, label and preselection flag.
 */
package com.example.wakayamaportal.grade

data class GradeSpanOption(
    val id: String?,
    val value: String,
    val label: String,
    val isSelected: Boolean
)
