/*
 * Describes one term choice: submit value, visible label, and whether it is preselected.
 */
package com.example.wakayamaportal.grade

data class GradeTermOption(
    val value: String,
    val label: String,
    val isSelected: Boolean
)
