/*
 * Pairs a suggested title with its notes, saved and total counts, and an optional existing
 * collection.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection

data class StudyNoteCollectionSuggestion(
    val title: String,
    val savedCount: Int,
    val totalCount: Int,
    val notes: List<StudyNote>,
    val existingCollection: StudyNoteCollection? = null
)
