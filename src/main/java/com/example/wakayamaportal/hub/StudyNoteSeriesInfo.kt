/*
 * Holds a base title together with an integer index and total.
 */
package com.example.wakayamaportal.hub

data class StudyNoteSeriesInfo(
    val baseTitle: String,
    val index: Int,
    val total: Int
)
