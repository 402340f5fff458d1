/*
 * Groups notes under one title with at most one collection, null by default.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection

data class StudyNoteLessonGroup(
    val title: String,
    val notes: List<StudyNote>,
    val collection: StudyNoteCollection? = null
)
