/*
 * Groups notes under one title, with related collections defaulting to an empty list.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection

data class StudyNoteCourseGroup(
    val title: String,
    val notes: List<StudyNote>,
    val collections: List<StudyNoteCollection> = emptyList()
)
