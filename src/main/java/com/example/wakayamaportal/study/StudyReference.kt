/*
 * Groups a titled, described set of study notes with a creation timestamp.
 */
package com.example.wakayamaportal.study

data class StudyReference(
    val id: String,
    val title: String,
    val description: String,
    val notes: List<StudyNote>,
    val createdAt: Long,
)
