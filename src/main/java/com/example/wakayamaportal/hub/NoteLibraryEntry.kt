/*
 * Describes one row of the note library: display fields plus an optional note or collection, each
 * defaulting to null.
 */
package com.example.wakayamaportal.hub

import com.example.wakayamaportal.study.StudyNote
import com.example.wakayamaportal.study.StudyNoteCollection

internal data class NoteLibraryEntry(
    val key: String,
    val title: String,
    val course: String,
    val updatedAt: Long,
    val reviewed: Boolean,
    val preview: String,
    val note: StudyNote? = null,
    val collection: StudyNoteCollection? = null
)
