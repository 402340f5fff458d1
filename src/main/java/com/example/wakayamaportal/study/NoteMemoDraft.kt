package com.example.wakayamaportal.study

/**
 * One note-memo edit session. Typing marks it dirty; syncing the remote note
 * (which echoes our own save back) must never clobber a dirty draft.
 */
data class NoteMemoDraft(
    val noteId: String,
    val baseText: String,
    val text: String,
) {
    val dirty: Boolean get() = text != baseText

    fun refreshed(note: StudyNote): NoteMemoDraft =
        if (note.id == noteId && !dirty) from(note) else this

    /**
     * Conflict if the note differs, or its memo matches neither our base nor our own text (an
     * echoed save).
     */
    fun conflictsWith(note: StudyNote): Boolean =
        note.id != noteId || (note.userMemo != baseText && note.userMemo != text)

    companion object {
        fun from(note: StudyNote) = NoteMemoDraft(note.id, note.userMemo, note.userMemo)
    }
}
